/*
 * Stand-in for the native positioning library LbsClient behind NativeMapEngine (the real library
 * cannot be had). It implements the engine's four native methods and does no positioning: it keeps
 * the callback and the probes it is given, and start and stop set its running state.
 */
#include <jni.h>

#define MAX_PROBES 16

static jobject callback = NULL;
static jobject probes[MAX_PROBES];
static int probeCount = 0;
static int running = 0;

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_nativeStart(JNIEnv *env, jobject self) {
    running = 1;
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_nativeStop(JNIEnv *env, jobject self) {
    running = 0;
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_attachCallback(JNIEnv *env, jobject self, jobject cb) {
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = (*env)->NewGlobalRef(env, cb);
}

JNIEXPORT void JNICALL Java_velledor_lbs_sdk_core_NativeMapEngine_attachProbe(JNIEnv *env, jobject self, jobject probe) {
    if (probeCount < MAX_PROBES) {
        probes[probeCount++] = (*env)->NewGlobalRef(env, probe);
    }
}
