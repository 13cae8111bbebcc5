/*
 * Stand-in for the game engine's native library (C++ and Lua, not rebuilt here). It holds
 * AppActivity's native methods. The settings come from JVM system properties: cocos2dx.landscape
 * (default true) and cocos2dx.debug (default false). Each answer and each lifecycle call writes
 * one line to android.util.Log under the tag cocos2dlua.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "cocos2dlua"),
            (*env)->NewStringUTF(env, message));
}

static jboolean setting(JNIEnv *env, const char *name, jboolean fallback) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name));
    jboolean result = fallback;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        result = strcmp(chars, "true") == 0;
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }

    char message[64];
    snprintf(message, sizeof message, "%s %s", name, result ? "true" : "false");
    logLine(env, message);
    return result;
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lua_AppActivity_nativeIsLandScape(JNIEnv *env, jclass c) {
    return setting(env, "cocos2dx.landscape", JNI_TRUE);
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lua_AppActivity_nativeIsDebug(JNIEnv *env, jclass c) {
    return setting(env, "cocos2dx.debug", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityCreated(
        JNIEnv *env, jclass c, jobject activity, jobject bundle) {
    logLine(env, "activity created");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityStarted(
        JNIEnv *env, jclass c, jobject activity) {
    logLine(env, "activity started");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityResumed(
        JNIEnv *env, jclass c, jobject activity) {
    logLine(env, "activity resumed");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityPaused(
        JNIEnv *env, jclass c, jobject activity) {
    logLine(env, "activity paused");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityStopped(
        JNIEnv *env, jclass c, jobject activity) {
    logLine(env, "activity stopped");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivitySaveInstanceState(
        JNIEnv *env, jclass c, jobject activity, jobject bundle) {
    logLine(env, "activity state saved");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityDestroyed(
        JNIEnv *env, jclass c, jobject activity) {
    logLine(env, "activity destroyed");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeOnActivityResult(
        JNIEnv *env, jclass c, jobject activity, jint requestCode, jint resultCode, jobject data) {
    char message[64];
    snprintf(message, sizeof message, "activity result %d %d", requestCode, resultCode);
    logLine(env, message);
}
