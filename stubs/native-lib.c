/*
 * Stand-in for native-lib, Pyramid Quest's native engine and renderer, which is not part of
 * this project. One function for each native method of MainActivity: each prints one line with
 * its arguments to stderr, so that a run shows what the engine received. It keeps the engine's
 * pause state and asks for the media buttons from onSurfaceCreatedNative.
 */
#include <jni.h>
#include <stdio.h>

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_de_prilanor_pyramidquest_MainActivity_##name
#define LOG(...) (fprintf(stderr, "native-lib: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

static jboolean paused = JNI_FALSE;

NATIVE(void, initNativeGUI)(JNIEnv *env, jobject self, jobject assetManager, jfloat displayInch, jfloat refreshRate) {
    LOG("initNativeGUI(%s, %.2f, %.2f)", assetManager ? "assets" : "null", displayInch, refreshRate);
}

NATIVE(void, onDestroyNative)(JNIEnv *env, jobject self) {
    LOG("onDestroyNative()");
}

NATIVE(void, onPauseNative)(JNIEnv *env, jobject self) {
    paused = JNI_TRUE;
    LOG("onPauseNative()");
}

NATIVE(jboolean, isInPauseStateNative)(JNIEnv *env, jobject self) {
    LOG("isInPauseStateNative() = %d", paused);
    return paused;
}

NATIVE(void, onResumeNative)(JNIEnv *env, jobject self) {
    paused = JNI_FALSE;
    LOG("onResumeNative()");
}

NATIVE(void, setupArchiveDir)(JNIEnv *env, jobject self, jstring dirName) {
    const char *dir = (*env)->GetStringUTFChars(env, dirName, NULL);
    LOG("setupArchiveDir(%s)", dir);
    (*env)->ReleaseStringUTFChars(env, dirName, dir);
}

NATIVE(jint, onSurfaceCreatedNative)(JNIEnv *env, jobject self, jint glVersion, jint width, jint height,
                                     jboolean hasTouch, jboolean isTV) {
    LOG("onSurfaceCreatedNative(%d, %d, %d, %d, %d) = 1", glVersion, width, height, hasTouch, isTV);
    return 1;
}

NATIVE(void, onSurfaceChangedNative)(JNIEnv *env, jobject self, jint width, jint height) {
    LOG("onSurfaceChangedNative(%d, %d)", width, height);
}

NATIVE(void, onDrawFrameNative)(JNIEnv *env, jobject self) {
    LOG("onDrawFrameNative()");
}

NATIVE(void, onWindowFocusChangedNative)(JNIEnv *env, jobject self, jboolean hasFocus) {
    LOG("onWindowFocusChangedNative(%d)", hasFocus);
}

NATIVE(void, updateNativeMouseInput)(JNIEnv *env, jobject self,
                                     jboolean touch0, jint x0, jint y0, jfloat x0Moved, jfloat y0Moved,
                                     jboolean touch1, jint x1, jint y1, jfloat x1Moved, jfloat y1Moved) {
    LOG("updateNativeMouseInput(%d, %d, %d, %.1f, %.1f, %d, %d, %d, %.1f, %.1f)",
        touch0, x0, y0, x0Moved, y0Moved, touch1, x1, y1, x1Moved, y1Moved);
}

NATIVE(void, onKeyDownNative)(JNIEnv *env, jobject self, jint keycode) {
    LOG("onKeyDownNative(%d)", keycode);
}

NATIVE(void, onKeyUpNative)(JNIEnv *env, jobject self, jint keycode) {
    LOG("onKeyUpNative(%d)", keycode);
}
