/*
 * Stand-in for the native library media_comm (call media, not in the sources). Each native method
 * of com.taltaren.call.media.MediaCallManager hands the call to a static method of
 * stub.media.MediaComm, which does the work in Java; MediaComm's own natives here call the
 * manager's callbacks (onStateChange, AudioOutput.playFrame, VideoOutput.showImage) as the native
 * library does.
 */
#include <jni.h>
#include <stdarg.h>

#define MEDIA "stub/media/MediaComm"
#define MCM(name) Java_com_taltaren_call_media_MediaCallManager_##name

/* Finds MediaComm's static method; FindClass uses the caller's (the sandbox's) class loader. */
static jclass media(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
    jclass c = (*env)->FindClass(env, MEDIA);
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

#define CALL(kind, fail, name, sig, ...) \
    jmethodID m; \
    jclass c = media(env, name, sig, &m); \
    return c ? (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__) : fail

#define CALL_VOID(name, sig, ...) \
    jmethodID m; \
    jclass c = media(env, name, sig, &m); \
    if (c) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

#define O "Ljava/lang/Object;"

JNIEXPORT jlong JNICALL MCM(nativeInitialize)(JNIEnv *env, jobject thiz, jint flags, jbyteArray key,
        jobject audioOut, jobject videoOut)
{
    CALL(Long, 0, "initialize", "(" O "I[B" O O ")J", thiz, flags, key, audioOut, videoOut);
}

JNIEXPORT void JNICALL MCM(nativeFinalize)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL_VOID("finalize", "(J)V", h);
}

JNIEXPORT void JNICALL MCM(nativeAddAudioSendStream)(JNIEnv *env, jobject thiz, jlong h, jint type)
{
    CALL_VOID("addAudioSendStream", "(JI)V", h, type);
}

JNIEXPORT jboolean JNICALL MCM(nativeAddVideoSendStream)(JNIEnv *env, jobject thiz, jlong h, jint type)
{
    CALL(Boolean, JNI_FALSE, "addVideoSendStream", "(JI)Z", h, type);
}

JNIEXPORT jint JNICALL MCM(nativeGetTrasport)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Int, -1, "getTransport", "(J)I", h);
}

JNIEXPORT jstring JNICALL MCM(nativeGetStatistics)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Object, NULL, "getStatistics", "(J)Ljava/lang/String;", h);
}

JNIEXPORT void JNICALL MCM(nativeSetDisplayOrientation)(JNIEnv *env, jobject thiz, jlong h, jint orientation)
{
    CALL_VOID("setDisplayOrientation", "(JI)V", h, orientation);
}

JNIEXPORT void JNICALL MCM(nativePassAudioFrame)(JNIEnv *env, jobject thiz, jlong h, jshortArray data)
{
    CALL_VOID("passAudioFrame", "(J[S)V", h, data);
}

JNIEXPORT void JNICALL MCM(nativePassVideoFrame)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data,
        jint qualityRotation, jint w, jint hgt)
{
    CALL_VOID("passVideoFrame", "(J[BIII)V", h, data, qualityRotation, w, hgt);
}

/* The callbacks: instance methods of the objects nativeInitialize was given. */
static void callback(JNIEnv *env, jobject target, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), name, sig);
    if (!m) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, target, m, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_stub_media_MediaComm_stateChange(JNIEnv *env, jclass cls, jobject manager, jint state)
{
    callback(env, manager, "onStateChange", "(I)V", state);
}

JNIEXPORT void JNICALL Java_stub_media_MediaComm_playFrame(JNIEnv *env, jclass cls, jobject audioOut, jshortArray data)
{
    callback(env, audioOut, "playFrame", "([S)V", data);
}

JNIEXPORT void JNICALL Java_stub_media_MediaComm_showImage(JNIEnv *env, jclass cls, jobject videoOut,
        jint qualityRotation, jint a, jint b, jbyteArray data)
{
    callback(env, videoOut, "showImage", "(III[B)V", qualityRotation, a, b, data);
}
