package com.sellerex.titan;

/** Stand-in for the engine's platform callback interface that the app's GameApp implements. */
public interface PlatformCallbacks {
    void postToGameThread(Runnable runnable);

    void verifyDevice(byte[] nonce);
}
