package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads service (an ad service, not rebuilt): initialize makes the placements
 * "video" and "rewardedVideo" ready, an empty game id is an error; show plays a ready placement
 * to completion at once and reports an error for any other.
 */
public final class UnityAds {
    private static final Set<String> READY = new HashSet<>();
    private static IUnityAdsListener listener;
    private static boolean debugMode;

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    private UnityAds() {
    }

    public static void setListener(IUnityAdsListener value) {
        listener = value;
    }

    public static void setDebugMode(boolean value) {
        debugMode = value;
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener value, boolean testMode) {
        listener = value;
        if (gameId == null || gameId.isEmpty()) {
            listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "game id is empty");
            return;
        }
        for (String placement : new String[] { "video", "rewardedVideo" }) {
            READY.add(placement);
            listener.onUnityAdsReady(placement);
        }
    }

    public static boolean isReady(String placementId) {
        return READY.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        if (!isReady(placementId)) {
            listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "placement not ready: " + placementId);
            return;
        }
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
