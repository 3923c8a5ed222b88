/*
 * Stand-in for the streamutils native library (environment, default microphone name, system
 * volume): replacement written for this build, not the original. Only the natives that run on
 * Linux are here; the sound device is a plain stand-in that keeps its level in this process.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

/* Name the stand-in input device reports as the system default microphone. */
#define STAND_IN_INPUT_DEVICE_NAME "Stand-in microphone"

static pthread_mutex_t volume_lock = PTHREAD_MUTEX_INITIALIZER;
/* Level of the stand-in output device, always within 0..1. */
static float volume_level = 0.5f;

static void throw_null_pointer(JNIEnv *env, const char *message)
{
    jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
    if (npe != NULL) {
        (*env)->ThrowNew(env, npe, message);
    }
}

JNIEXPORT void JNICALL Java_com_bellarex_streamutils_env_EnvVariableManager_setEnv(JNIEnv *env, jclass cls, jstring name, jstring value)
{
    if (name == NULL) {
        throw_null_pointer(env, "name");
        return;
    }
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    if (cname == NULL) {
        return;
    }
    if (value == NULL) {
        unsetenv(cname);
    } else {
        const char *cvalue = (*env)->GetStringUTFChars(env, value, NULL);
        if (cvalue != NULL) {
            setenv(cname, cvalue, 1);
            (*env)->ReleaseStringUTFChars(env, value, cvalue);
        }
    }
    (*env)->ReleaseStringUTFChars(env, name, cname);
}

JNIEXPORT void JNICALL Java_com_bellarex_streamutils_env_EnvVariableManager_unsetEnv(JNIEnv *env, jclass cls, jstring name)
{
    if (name == NULL) {
        throw_null_pointer(env, "name");
        return;
    }
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    if (cname == NULL) {
        return;
    }
    unsetenv(cname);
    (*env)->ReleaseStringUTFChars(env, name, cname);
}

JNIEXPORT jstring JNICALL Java_com_bellarex_streamutils_env_EnvVariableManager_getEnv(JNIEnv *env, jclass cls, jstring name)
{
    if (name == NULL) {
        throw_null_pointer(env, "name");
        return NULL;
    }
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    if (cname == NULL) {
        return NULL;
    }
    const char *value = getenv(cname);
    jstring result = value == NULL ? NULL : (*env)->NewStringUTF(env, value);
    (*env)->ReleaseStringUTFChars(env, name, cname);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_bellarex_streamutils_audio_AudioHelper_nativeGetDefaultInputDeviceName(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, STAND_IN_INPUT_DEVICE_NAME);
}

JNIEXPORT jfloat JNICALL Java_com_bellarex_streamutils_audio_SystemVolumeControl_nativeGetVolume(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&volume_lock);
    float level = volume_level;
    pthread_mutex_unlock(&volume_lock);
    return level;
}

/* Moves the level by delta, clamped to 0..1; a delta outside -1..1 (or NaN) is refused with -1. */
JNIEXPORT jfloat JNICALL Java_com_bellarex_streamutils_audio_SystemVolumeControl_nativeAdjustVolume(JNIEnv *env, jclass cls, jfloat delta)
{
    if (!(delta >= -1.0f && delta <= 1.0f)) {
        return -1.0f;
    }
    pthread_mutex_lock(&volume_lock);
    volume_level = fminf(1.0f, fmaxf(0.0f, volume_level + delta));
    float level = volume_level;
    pthread_mutex_unlock(&volume_lock);
    return level;
}
