package com.google.android.gms.safetynet;

/** Stand-in for the SafetyNet API holder (obfuscated name); a is its attestation response. */
public final class b {
    private b() {
    }

    public static class a {
        /** The attestation result text (JSON), set when the request succeeds. */
        public String result;
    }
}
