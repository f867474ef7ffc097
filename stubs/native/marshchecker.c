/* Stand-in for the root-check library behind Utils.amigod(): 1 when an su binary stands in one of Android's usual places, else 0. */
#include <jni.h>
#include <unistd.h>

static const char *const su_paths[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
    "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/sd/xbin/su",
    "/system/bin/failsafe/su", "/system/bin/.ext/su", "/vendor/bin/su", "/product/bin/su",
    "/cache/su", "/dev/su", NULL
};

JNIEXPORT jint JNICALL Java_com_velnerix_vpn_Utils_amigod(JNIEnv *env, jclass cls) {
    for (int i = 0; su_paths[i] != NULL; i++) {
        if (access(su_paths[i], F_OK) == 0) {
            return 1;
        }
    }
    return 0;
}
