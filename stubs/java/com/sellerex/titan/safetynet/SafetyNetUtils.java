/*
 * Computes Base64 SHA-256 digests of a package's signing certificates and of the app's own APK
 * file; any failure gives an empty or partial list, or null.
 */
package com.sellerex.titan.safetynet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the engine's attestation helpers: SHA-256 digests of the package's certificates and APK file, as PackageManager gives them. */
public final class SafetyNetUtils {
    private SafetyNetUtils() {
    }

    @SuppressWarnings("deprecation")
    public static List<String> getApkCertificateDigests(Context context, String packageName) {
        List<String> digests = new ArrayList<>();
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null) for (Signature signature : signatures) {
                digests.add(Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
            }
        } catch (Exception ignored) {
        }
        return digests;
    }

    public static String getApkDigest(Context context) {
        try (InputStream input = new FileInputStream(context.getApplicationInfo().sourceDir)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) digest.update(buffer, 0, read);
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
