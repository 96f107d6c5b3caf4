/* Stand-in for SQLCipher for Android's native library: an empty JNI library, so that
 * System.loadLibrary("sqlcipher") works. The Java stand-in in stubs/net/zetetic/database/sqlcipher
 * stores through android.database.sqlite. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
