/*
 * Stand-in for the native library netengine (the app's messaging engine, not in the sources).
 * Each native method of com.taltaren.provider.NetflowEngine hands the call, with the service
 * object, to a static method of stub.netengine.NetEngine, which does the work in Java.
 * NetEngine.call() lets that Java code call NetflowEngine's callbacks by name and signature,
 * as the native library does.
 */
#include <jni.h>
#include <string.h>

#define ENGINE "stub/netengine/NetEngine"
#define NE(name) Java_com_taltaren_provider_NetflowEngine_##name

/* Finds the engine's static method; FindClass uses the caller's (the sandbox's) class loader. */
static jclass engine(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
    jclass c = (*env)->FindClass(env, ENGINE);
    *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
    return *m ? c : NULL;
}

#define CALL(kind, fail, name, sig, ...) \
    jmethodID m; \
    jclass c = engine(env, name, sig, &m); \
    return c ? (*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__) : fail

#define CALL_VOID(name, sig, ...) \
    jmethodID m; \
    jclass c = engine(env, name, sig, &m); \
    if (c) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"

JNIEXPORT jlong JNICALL NE(nativeInitialize)(JNIEnv *env, jobject thiz, jbyteArray addr, jint port, jbyteArray cert)
{
    CALL(Long, 0, "initialize", "(" O "[BI[B)J", thiz, addr, port, cert);
}

JNIEXPORT void JNICALL NE(nativeFinalize)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL_VOID("finalize", "(J)V", h);
}

JNIEXPORT void JNICALL NE(nativeSetNewServer)(JNIEnv *env, jobject thiz, jlong h, jbyteArray addr, jint port)
{
    CALL_VOID("setNewServer", "(J[BI)V", h, addr, port);
}

JNIEXPORT jboolean JNICALL NE(nativeIsConnected)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Boolean, JNI_FALSE, "isConnected", "(J)Z", h);
}

JNIEXPORT void JNICALL NE(nativeExternalCheck)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL_VOID("externalCheck", "(J)V", h);
}

JNIEXPORT void JNICALL NE(nativeForceReconnect)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL_VOID("forceReconnect", "(J)V", h);
}

JNIEXPORT jstring JNICALL NE(nativeGetLastConnErr)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Object, NULL, "getLastConnErr", "(J)" S, h);
}

JNIEXPORT jboolean JNICALL NE(nativePutLogs)(JNIEnv *env, jobject thiz, jlong h, jbyteArray data)
{
    CALL(Boolean, JNI_FALSE, "putLogs", "(J[B)Z", h, data);
}

JNIEXPORT jint JNICALL NE(nativeTryAuthKey)(JNIEnv *env, jobject thiz, jlong h, jbyteArray key)
{
    CALL(Int, -1, "tryAuthKey", "(J[B)I", h, key);
}

JNIEXPORT jint JNICALL NE(nativeSetAuthKey)(JNIEnv *env, jobject thiz, jlong h, jbyteArray key)
{
    CALL(Int, -1, "setAuthKey", "(J[B)I", h, key);
}

JNIEXPORT void JNICALL NE(nativeEnableProcessing)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL_VOID("enableProcessing", "(J)V", h);
}

JNIEXPORT jstring JNICALL NE(nativeGetAuthKeyAsHex)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Object, NULL, "getAuthKeyAsHex", "(J)" S, h);
}

JNIEXPORT jstring JNICALL NE(nativeGetMyNumber)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Object, NULL, "getMyNumber", "(J)" S, h);
}

JNIEXPORT jboolean JNICALL NE(nativeGenerateKeyPair)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Boolean, JNI_FALSE, "generateKeyPair", "(J)Z", h);
}

JNIEXPORT jbyteArray JNICALL NE(nativeSignDataByAuthKey)(JNIEnv *env, jobject thiz, jbyteArray msg, jint off, jint len, jbyteArray key)
{
    CALL(Object, NULL, "signDataByAuthKey", "([BII[B)[B", msg, off, len, key);
}

JNIEXPORT jboolean JNICALL NE(nativeCheckSignatureByNumber)(JNIEnv *env, jobject thiz, jlong h, jstring number,
        jbyteArray msg, jint msgOff, jint msgLen, jbyteArray sig, jint sigOff, jint sigLen)
{
    CALL(Boolean, JNI_FALSE, "checkSignatureByNumber", "(J" S "[BII[BII)Z", h, number, msg, msgOff, msgLen, sig, sigOff, sigLen);
}

JNIEXPORT jint JNICALL NE(nativeSendMessage)(JNIEnv *env, jobject thiz, jlong h, jstring to, jstring group,
        jint id, jint ctime, jint mtype, jbyteArray body)
{
    CALL(Int, -1, "sendMessage", "(J" S S "III[B)I", h, to, group, id, ctime, mtype, body);
}

JNIEXPORT jint JNICALL NE(nativeRequestCall)(JNIEnv *env, jobject thiz, jlong h, jstring number, jboolean video)
{
    CALL(Int, -1, "requestCall", "(J" S "Z)I", h, number, video);
}

JNIEXPORT jint JNICALL NE(nativeAcceptCall)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Int, -1, "acceptCall", "(J)I", h);
}

JNIEXPORT jint JNICALL NE(nativeCancelCall)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Int, -1, "cancelCall", "(J)I", h);
}

JNIEXPORT jint JNICALL NE(nativeCancelCallGeneration)(JNIEnv *env, jobject thiz, jlong h, jlong gen)
{
    CALL(Int, 0, "cancelCallGeneration", "(JJ)I", h, gen);
}

JNIEXPORT jint JNICALL NE(nativeAbortCall)(JNIEnv *env, jobject thiz, jlong h, jint err)
{
    CALL(Int, -1, "abortCall", "(JI)I", h, err);
}

JNIEXPORT jint JNICALL NE(nativeGetCallingState)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Int, 0, "getCallingState", "(J)I", h);
}

JNIEXPORT jint JNICALL NE(nativeGetCallingStateTime)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Int, 0, "getCallingStateTime", "(J)I", h);
}

JNIEXPORT jstring JNICALL NE(nativeGetCallingNumber)(JNIEnv *env, jobject thiz, jlong h)
{
    CALL(Object, NULL, "getCallingNumber", "(J)" S, h);
}

/*
 * Object NetEngine.call(Object target, String name, String sig, Object... args): calls the
 * instance method name/sig of target. Arguments come boxed (Integer, Long, Boolean) or as objects,
 * the result goes back boxed (null for void).
 */
static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    return (*env)->CallStaticObjectMethodA(env, c, m, &v);
}

static jvalue unbox(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jvalue v;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    memset(&v, 0, sizeof(v));
    if (sig[2] == 'I') v.i = (*env)->CallIntMethod(env, o, m);
    else if (sig[2] == 'J') v.j = (*env)->CallLongMethod(env, o, m);
    else v.z = (*env)->CallBooleanMethod(env, o, m);
    return v;
}

JNIEXPORT jobject JNICALL Java_stub_netengine_NetEngine_call(JNIEnv *env, jclass cls, jobject target,
        jstring name, jstring sig, jobjectArray args)
{
    jvalue v[16];
    jobject r = NULL;
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, sig, NULL);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, target), n, s);
    const char *p = s + 1;
    int i = 0;

    while (m && *p != ')' && i < 16) {
        jobject a = (*env)->GetObjectArrayElement(env, args, i);
        if (*p == 'I') v[i] = unbox(env, a, "intValue", "()I");
        else if (*p == 'J') v[i] = unbox(env, a, "longValue", "()J");
        else if (*p == 'Z') v[i] = unbox(env, a, "booleanValue", "()Z");
        else v[i].l = a;
        while (*p == '[') p++;
        if (*p == 'L') p = strchr(p, ';');
        p++;
        i++;
    }
    if (m && *p == ')') {
        jvalue rv;
        switch (p[1]) {
        case 'V': (*env)->CallVoidMethodA(env, target, m, v); break;
        case 'Z': rv.z = (*env)->CallBooleanMethodA(env, target, m, v);
            if (!(*env)->ExceptionCheck(env)) r = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", rv);
            break;
        case 'I': rv.i = (*env)->CallIntMethodA(env, target, m, v);
            if (!(*env)->ExceptionCheck(env)) r = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", rv);
            break;
        case 'J': rv.j = (*env)->CallLongMethodA(env, target, m, v);
            if (!(*env)->ExceptionCheck(env)) r = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", rv);
            break;
        default: r = (*env)->CallObjectMethodA(env, target, m, v); break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, sig, s);
    return r;
}
