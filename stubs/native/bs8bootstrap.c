/* Stand-in for bs8bootstrap: there is no game binary here to patch, so it patches nothing and
 * reports success (0). */
#include "log.h"

JNIEXPORT jint JNICALL Java_com_sellerex_brawlstars_pay_NativeBootstrap_patch(JNIEnv *env, jclass type) {
    stub_log(env, "bs8bootstrap", "patch: no game binary here, nothing patched");
    return 0;
}
