/*
 * Native codec bindings for voice: 16 kHz audio in 320-sample (20 ms) frames, with encoder and
 * decoder held as opaque long handles, each needing a matching destroy call.
 */
package com.sellerex.brawlstars.pay;

final class VoiceOpus {
    static final int RATE = 16000;
    static final int FRAME = 320;
    static final int MAX_PACKET = 256;

    static {
        System.loadLibrary("bs11voice");
    }

    private VoiceOpus() {}

    static native long createEncoder();
    static native void destroyEncoder(long handle);
    static native int encode(long handle, short[] pcm, int samples, byte[] output);

    static native long createDecoder();
    static native void destroyDecoder(long handle);
    static native int decode(long handle, byte[] packet, int length, short[] output);
    static native int conceal(long handle, short[] output);
}
