package com.sellerex.brawlstars;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class UnityAdsTitan {
    private static boolean sInitialized = false;
    private static String sPlacementId;

    static final IUnityAdsListener listener = new IUnityAdsListener() {
        @Override
        public final void onUnityAdsReady(String placementId) {
            final com.sellerex.titan.GameApp game = com.sellerex.titan.GameApp.getInstance();
            // Ready events are handled on the UI thread, where sInitialized and sPlacementId are
            // also set.
            game.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch(placementId) {
                        case "rewardedVideo":
                        case "rewardedVideoZone":
                        case "incentivizedZone":
                            // Only the first rewarded placement to become ready is kept, and
                            // nativeAdsReady fires once; later ready events and all other
                            // placements are ignored.
                            if(!sInitialized) {
                                sPlacementId = placementId;
                                sInitialized = true;
                                game.runOnGameThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeAdsReady(sPlacementId);
                                    }
                                });
                            }
                            break;

                        case "video":
                        case "defaultZone":
                        case "defaultVideoAndPictureZone":
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public final void onUnityAdsStart(String placementId) {
            // Start, finish and error go to native code on whatever thread the listener is called
            // on.
            nativeAdsStart(placementId);
        }

        @Override
        public final void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
            // Only COMPLETED counts as completed; skipped or errored playback reports false.
            nativeAdsFinish(result == UnityAds.FinishState.COMPLETED, placementId);
        }

        @Override
        public final void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            nativeAdsError(message);
        }
    };

    public static boolean isAdAvailable() {
        // False until a rewarded placement has reported ready.
        return sInitialized && UnityAds.isReady(sPlacementId);
    }

    public static native void nativeAdsError(String s);

    public static native void nativeAdsFinish(boolean completed, String placementId);

    public static native void nativeAdsReady(String placementId);

    public static native void nativeAdsStart(String placementId);

    public static void playAd() {
        // Call only after isAdAvailable returns true; before that sPlacementId is still null.
        final com.sellerex.titan.GameApp game = com.sellerex.titan.GameApp.getInstance();
        game.runOnGameThread(new Runnable() {
            @Override
            public final void run() {
                UnityAds.show(game, sPlacementId);
            }
        });
    }

    public static void start(final String unityAdsGameId, final boolean testMode) {
        final com.sellerex.titan.GameApp game = com.sellerex.titan.GameApp.getInstance();
        // The listener is set before initialization so no early callback is missed; it is also
        // passed to initialize.
        UnityAds.setListener(listener);
        UnityAds.setDebugMode(false);
        game.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                UnityAds.initialize(game, unityAdsGameId, listener, testMode);
            }
        });
    }
}
