package com.sellerex.titan.safetynet;

import com.google.android.gms.safetynet.b;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONObject;

/** Stand-in for the engine's success listener: reads the integrity flags from the attestation result and hands them to callback.onResult. */
public class SafetyNetVerifier$2 implements OnSuccessListener<b.a> {
    private final SafetyNetVerifier verifier;

    public SafetyNetVerifier$2(SafetyNetVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onSuccess(b.a response) {
        try {
            JSONObject result = new JSONObject(response.result);
            verifier.callback.onResult(result.getBoolean("basicIntegrity"), result.getBoolean("ctsProfileMatch"), response.result);
        } catch (Exception e) {
            verifier.callback.onError(8, "unreadable attestation: " + e.getMessage());
        }
    }
}
