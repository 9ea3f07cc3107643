/* Stand-in for the game's native store UI (bs11commerce), a renderer that is not rebuilt: it shows
 * what it is given on the app's log and answers yes; closing a dialog or panel calls
 * CommerceBridge.onNativeClosed(id) back, as the real UI does when it is gone. */
#include "log.h"

#define TAG "bs11commerce"
#define P(name) Java_com_sellerex_brawlstars_pay_CommerceBridge_##name

static void closed(JNIEnv *env, jclass bridge, jlong id) {
    jmethodID method = (*env)->GetStaticMethodID(env, bridge, "onNativeClosed", "(J)V");
    if (method != NULL) (*env)->CallStaticVoidMethod(env, bridge, method, id);
}

JNIEXPORT jboolean JNICALL P(nativeInitialize)(JNIEnv *env, jclass type) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL P(nativeReady)(JNIEnv *env, jclass type) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL P(nativeShowDialog)(JNIEnv *env, jclass type, jlong id, jstring title, jstring body,
        jstring first, jstring second, jint percent, jboolean dismissible) {
    char t[128], b[640], f[64], s[64];
    stub_log(env, TAG, "dialog %lld shown: [%s] %s | buttons [%s] [%s] | %d%%%s", (long long) id,
            stub_str(env, title, t, sizeof t), stub_str(env, body, b, sizeof b), stub_str(env, first, f, sizeof f),
            stub_str(env, second, s, sizeof s), (int) percent, dismissible ? " | dismissible" : "");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL P(nativeUpdateDialog)(JNIEnv *env, jclass type, jlong id, jstring body, jint percent) {
    char b[640];
    stub_log(env, TAG, "dialog %lld updated: %s | %d%%", (long long) id, stub_str(env, body, b, sizeof b), (int) percent);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL P(nativeButtons)(JNIEnv *env, jclass type, jlong id, jstring first, jstring second) {
    char f[64], s[64];
    stub_log(env, TAG, "dialog %lld buttons: [%s] [%s]", (long long) id,
            stub_str(env, first, f, sizeof f), stub_str(env, second, s, sizeof s));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL P(nativeCloseDialog)(JNIEnv *env, jclass type, jlong id) {
    stub_log(env, TAG, "dialog %lld closed", (long long) id);
    closed(env, type, id);
}

JNIEXPORT jboolean JNICALL P(nativeOpenNews)(JNIEnv *env, jclass type, jlong id, jstring url) {
    char u[512];
    stub_log(env, TAG, "news %lld opened: %s", (long long) id, stub_str(env, url, u, sizeof u));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL P(nativeCloseNews)(JNIEnv *env, jclass type, jlong id) {
    stub_log(env, TAG, "news %lld closed", (long long) id);
    closed(env, type, id);
}

JNIEXPORT jboolean JNICALL P(nativePaid)(JNIEnv *env, jclass type, jint gems) {
    stub_log(env, TAG, "paid: %d gems", (int) gems);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL P(nativeNotice)(JNIEnv *env, jclass type, jstring message) {
    char m[640];
    stub_log(env, TAG, "notice: %s", stub_str(env, message, m, sizeof m));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL P(nativeStatus)(JNIEnv *env, jclass type, jint status) { return status; }
