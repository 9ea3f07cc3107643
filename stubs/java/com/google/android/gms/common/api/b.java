package com.google.android.gms.common.api;

/** Stand-in for the Play services API exception (obfuscated name), with its status code. */
public class b extends Exception {
    public final int code;

    public b(int code, String message) {
        super(message);
        this.code = code;
    }
}
