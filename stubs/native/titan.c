/* Stand-in for the engine's own native library (loaded by the engine's GameApp): the rewarded-ad
 * callbacks that UnityAdsTitan reports to, each shown on the app's log with its arguments. */
#include "log.h"

#define TAG "titan"
#define P(name) Java_com_sellerex_brawlstars_UnityAdsTitan_##name

JNIEXPORT void JNICALL P(nativeAdsReady)(JNIEnv *env, jclass type, jstring placement) {
    char p[128];
    stub_log(env, TAG, "nativeAdsReady(%s)", stub_str(env, placement, p, sizeof p));
}

JNIEXPORT void JNICALL P(nativeAdsStart)(JNIEnv *env, jclass type, jstring placement) {
    char p[128];
    stub_log(env, TAG, "nativeAdsStart(%s)", stub_str(env, placement, p, sizeof p));
}

JNIEXPORT void JNICALL P(nativeAdsFinish)(JNIEnv *env, jclass type, jboolean completed, jstring placement) {
    char p[128];
    stub_log(env, TAG, "nativeAdsFinish(%s, %s)", completed ? "true" : "false", stub_str(env, placement, p, sizeof p));
}

JNIEXPORT void JNICALL P(nativeAdsError)(JNIEnv *env, jclass type, jstring message) {
    char m[512];
    stub_log(env, TAG, "nativeAdsError(%s)", stub_str(env, message, m, sizeof m));
}
