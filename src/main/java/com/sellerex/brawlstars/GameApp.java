package com.sellerex.brawlstars;

import android.content.Context;
import android.os.Bundle;

import com.bs8.updater.NativeUpdater;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.google.android.gms.common.internal.s;
import com.sellerex.brawlstars.pay.GameTlsProxy;
import com.sellerex.brawlstars.pay.NativeBootstrap;
import com.sellerex.brawlstars.pay.VoiceBridge;
import com.sellerex.titan.GoogleAppLicensing;
import com.sellerex.titan.PlatformCallbacks;
import com.sellerex.titan.safetynet.SafetyNetUtils;
import com.sellerex.titan.safetynet.SafetyNetVerifier;
import com.sellerex.titan.safetynet.SafetyNetVerifier$1;
import com.sellerex.titan.safetynet.SafetyNetVerifier$2;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class GameApp extends com.sellerex.titan.GameApp implements PlatformCallbacks {

    GoogleAppLicensing licensing;

    public GameApp() {
        super(TimeAlarm.class, null);
    }

    @Override
    public final void postToGameThread(Runnable runnable) {
        // With no running instance the runnable is dropped silently.
        if(getInstance() != null) {
            getInstance().runOnGameThread(runnable);
        }
    }

    @Override
    public final void verifyDevice(byte[] nonce) {
        boolean evaluateProfile = false;
        SafetyNetVerifier safetyNetVerifier = new SafetyNetVerifier("YOUR_SAFETYNET_API_KEY", evaluateProfile);

        Context context = this.getApplicationContext();
        SafetyNetVerifier.Callback callback = new SafetyNetVerifier.Callback() {
            @Override
            public final void onError(int errorCode, String message) {
                // Errors report both integrity flags as false, e.g. "FAILED: error_code=7,
                // msg=timeout"; Locale.ENGLISH keeps the number in ASCII digits.
                final String messageWrapper = String.format(Locale.ENGLISH, "FAILED: error_code=%d, msg=%s", errorCode, message);
                // Both results are handed to the game thread rather than reported on the
                // callback's thread.
                GameApp.this.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceVerificationResult(false, false, messageWrapper);
                    }
                });
            }

            @Override
            public final void onResult(boolean basicIntegrity, boolean advancedIntegrity, String message) {
                GameApp.this.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceVerificationResult(basicIntegrity, advancedIntegrity, message);
                    }
                });
            }
        };

        // The package name must be set before the certificate digests are looked up, because it is
        // passed to that lookup.
        safetyNetVerifier.packageName = context.getPackageName();
        safetyNetVerifier.callback = callback;
        safetyNetVerifier.apkCertificateDigests = SafetyNetUtils.getApkCertificateDigests(context, safetyNetVerifier.packageName);
        safetyNetVerifier.apkDigest = SafetyNetUtils.getApkDigest(context);

        // The nonce array is stored as given, and the timestamp records when the request was made.
        safetyNetVerifier.nonce = nonce;
        safetyNetVerifier.requestTimestamp = System.currentTimeMillis();

        com.google.android.gms.common.api.c googleApiClient = com.google.android.gms.safetynet.a.a(this);
        s.a(com.google.android.gms.internal.safetynet.d.a(googleApiClient.e, safetyNetVerifier.nonce, safetyNetVerifier.apiKey), new com.google.android.gms.safetynet.b.a())
            .a(this, new SafetyNetVerifier$2(safetyNetVerifier))
            .a(this, new SafetyNetVerifier$1(safetyNetVerifier));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Crash reporting is started only after the base activity setup has run.
        super.onCreate(savedInstanceState);

        try {
            // A missing native library must not stop startup; crash reporting is then skipped, and
            // licensing and the updater still run.
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        }
        catch(UnsatisfiedLinkError e) {
        }

        String base64EncodedPublicKey = "YOUR_LICENSING_PUBLIC_KEY";
        licensing = new GoogleAppLicensing(this, this, base64EncodedPublicKey, false);

        NativeUpdater.onGameCreate(this);
        NativeBootstrap.patch();
        GameTlsProxy.start();
        VoiceBridge.onGameCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Relies on onCreate having assigned licensing; otherwise this throws
        // NullPointerException.
        licensing.onDestroy();
    }
}
