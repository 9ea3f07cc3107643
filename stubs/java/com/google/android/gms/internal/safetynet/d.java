package com.google.android.gms.internal.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.PendingResult;

import org.json.JSONObject;

/**
 * Stand-in for the SafetyNet attestation service (obfuscated name), a sign-in/attestation service
 * that is not rebuilt: on a thread of its own it refuses a nonce under 16 bytes and otherwise
 * attests as for an uncertified device (basic integrity true, profile match false), echoing the nonce.
 */
public final class d {
    public static final int DEVELOPER_ERROR = 10;

    private d() {
    }

    public static PendingResult<String> a(final Context client, final byte[] nonce, final String apiKey) {
        final PendingResult<String> pending = new PendingResult<>();
        Thread service = new Thread(() -> {
            if (nonce == null || nonce.length < 16) {
                pending.complete(null, new com.google.android.gms.common.api.b(DEVELOPER_ERROR,
                        "nonce must be at least 16 bytes, got " + (nonce == null ? 0 : nonce.length)));
                return;
            }
            try {
                JSONObject result = new JSONObject()
                        .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                        .put("timestampMs", System.currentTimeMillis())
                        .put("apkPackageName", client.getPackageName())
                        .put("basicIntegrity", true)
                        .put("ctsProfileMatch", false);
                pending.complete(result.toString(), null);
            } catch (Exception e) {
                pending.complete(null, e);
            }
        }, "attestation");
        service.setDaemon(true);
        service.start();
        return pending;
    }
}
