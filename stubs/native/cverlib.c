/*
 * Stand-in for the native library cverlib, which can't be had. It only lets the app's classes load and run:
 * each value that the real library hands out (the SDK licence for Ntvfuncs.cinit, the API key for
 * SplashActivity.gsn) is absent here, so both return null and the app goes on with what its code does
 * when those values are missing. It makes no key and holds no hidden string.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_pelmevan_cid_fido_Ntvfuncs_cinit(JNIEnv *env, jobject self) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_pelmevan_cid_fido_SplashActivity_gsn(JNIEnv *env, jobject self) {
    return NULL;
}
