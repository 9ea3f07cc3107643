package com.sellerex.titan.safetynet;

import com.google.android.gms.common.api.b;
import com.google.android.gms.tasks.OnFailureListener;

/** Stand-in for the engine's failure listener: an attestation failure goes to callback.onError. */
public class SafetyNetVerifier$1 implements OnFailureListener {
    private final SafetyNetVerifier verifier;

    public SafetyNetVerifier$1(SafetyNetVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public void onFailure(Exception failure) {
        int code = failure instanceof b ? ((b) failure).code : 8;
        verifier.callback.onError(code, failure.getMessage());
    }
}
