/*
 * Checks the rewarded-ad path of UnityAdsTitan through the engine callbacks it logs under the
 * titan tag. An empty game id reports an error and leaves no ad available. A real id makes the
 * rewardedVideo placement ready, and starting again does not report ready a second time. Playing
 * the ad reports its start and a completed finish, and a skipped finish fed straight to the
 * listener reports false.
 */
package com.sellerex.brawlstars;

import com.sellerex.host.Host;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static com.sellerex.brawlstars.GameAppTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsTitanTest {
    /**
     * Counts the matching entries, so a duplicate ready callback can be caught where logged would
     * only show that one exists.
     */
    private static long count(String part) {
        return ShadowLog.getLogsForTag("titan").stream().filter(item -> item.msg.contains(part)).count();
    }

    @Test
    public void rewardedAdBecomesReadyOncePlaysAndReportsToTheEngine() throws Exception {
        ActivityController<GameApp> controller = Robolectric.buildActivity(GameApp.class).setup();
        // The log is cleared after setup so that only callbacks from this test are counted.
        ShadowLog.clear();
        assertFalse(UnityAdsTitan.isAdAvailable());
        UnityAdsTitan.start("", true);
        assertTrue(Host.turn(() -> logged("titan", "nativeAdsError(game id is empty)"), 2000));
        assertFalse(UnityAdsTitan.isAdAvailable());

        UnityAdsTitan.start("14851", true);
        assertTrue(Host.turn(() -> logged("titan", "nativeAdsReady(rewardedVideo)"), 2000));
        assertTrue(UnityAdsTitan.isAdAvailable());
        UnityAdsTitan.start("14851", true);
        // A condition that is never true just lets 300 ms of posted work run before the count is
        // taken.
        Host.turn(() -> false, 300);
        assertEquals(1, count("nativeAdsReady"));

        UnityAdsTitan.playAd();
        assertTrue(Host.turn(() -> logged("titan", "nativeAdsFinish(true, rewardedVideo)"), 2000));
        assertTrue(logged("titan", "nativeAdsStart(rewardedVideo)"));
        // Calling the listener directly stands in for a skipped ad.
        UnityAdsTitan.listener.onUnityAdsFinish("rewardedVideo", UnityAds.FinishState.SKIPPED);
        assertTrue(logged("titan", "nativeAdsFinish(false, rewardedVideo)"));
        controller.pause().stop().destroy();
    }
}
