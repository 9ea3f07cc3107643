package com.sellerex.titan.safetynet;

import java.util.List;

/** Stand-in for the engine's attestation request: the fields the app sets and the callback it answers through. */
public class SafetyNetVerifier {
    public final String apiKey;
    public final boolean evaluateProfile;
    public String packageName;
    public Callback callback;
    public List<String> apkCertificateDigests;
    public String apkDigest;
    public byte[] nonce;
    public long requestTimestamp;

    public SafetyNetVerifier(String apiKey, boolean evaluateProfile) {
        this.apiKey = apiKey;
        this.evaluateProfile = evaluateProfile;
    }

    public interface Callback {
        void onError(int errorCode, String message);

        void onResult(boolean basicIntegrity, boolean advancedIntegrity, String message);
    }
}
