/*
 * Stand-in for the native vsync pacer of the streamutils library: replacement written for this
 * build, not the original. The display is a plain stand-in that refreshes at a fixed 60 Hz: each
 * wait sleeps on CLOCK_MONOTONIC (the clock behind System.nanoTime) until the next refresh of that
 * grid and returns its time; stopWaiting wakes a blocked wait.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define STAND_IN_REFRESH_HZ 60
#define REFRESH_INTERVAL_NS (1000000000LL / STAND_IN_REFRESH_HZ)

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int64_t next_vsync_ns;
    int64_t display_id;
    int stopped;
} pacer;

static int64_t monotonic_now_ns(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void log_line(JNIEnv *env, jobject log, const char *message)
{
    if (log == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, log);
    jmethodID on_log = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    jstring text = on_log == NULL ? NULL : (*env)->NewStringUTF(env, message);
    if (text != NULL) {
        (*env)->CallVoidMethod(env, log, on_log, text);
    }
}

JNIEXPORT jlong JNICALL Java_com_bellarex_streamutils_pacer_Pacer_nativeInit(JNIEnv *env, jobject self, jlong display_ptr, jlong window_ptr, jobject log)
{
    if (display_ptr == 0) {
        log_line(env, log, "no display to pace on");
        return 0;
    }
    pacer *p = calloc(1, sizeof(pacer));
    pthread_condattr_t attr;
    if (p == NULL || pthread_condattr_init(&attr) != 0) {
        free(p);
        return 0;
    }
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&p->wake, &attr);
    pthread_condattr_destroy(&attr);
    pthread_mutex_init(&p->lock, NULL);
    p->next_vsync_ns = monotonic_now_ns() + REFRESH_INTERVAL_NS;

    char message[128];
    snprintf(message, sizeof message, "stand-in display, vsync every %lld ns", (long long) REFRESH_INTERVAL_NS);
    log_line(env, log, message);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jlong JNICALL Java_com_bellarex_streamutils_pacer_Pacer_nativeWaitForVsync(JNIEnv *env, jobject self, jlong handle)
{
    pacer *p = (pacer *) (intptr_t) handle;
    if (p == NULL) {
        return 0;
    }
    pthread_mutex_lock(&p->lock);
    // Refreshes missed while nobody waited are skipped, so the next one is always in the future.
    int64_t now = monotonic_now_ns();
    if (p->next_vsync_ns <= now) {
        p->next_vsync_ns += ((now - p->next_vsync_ns) / REFRESH_INTERVAL_NS + 1) * REFRESH_INTERVAL_NS;
    }
    int64_t vsync = p->next_vsync_ns;
    struct timespec deadline = { vsync / 1000000000LL, vsync % 1000000000LL };
    while (!p->stopped && monotonic_now_ns() < vsync) {
        pthread_cond_timedwait(&p->wake, &p->lock, &deadline);
    }
    jlong result = p->stopped ? 0 : vsync;
    if (!p->stopped) {
        p->next_vsync_ns = vsync + REFRESH_INTERVAL_NS;
    }
    pthread_mutex_unlock(&p->lock);
    return result;
}

/* Another display has its own refresh phase, so the grid restarts from now. */
JNIEXPORT void JNICALL Java_com_bellarex_streamutils_pacer_Pacer_nativeSetDisplay(JNIEnv *env, jobject self, jlong handle, jlong display_id)
{
    pacer *p = (pacer *) (intptr_t) handle;
    if (p == NULL) {
        return;
    }
    pthread_mutex_lock(&p->lock);
    if (p->display_id != display_id) {
        p->display_id = display_id;
        p->next_vsync_ns = monotonic_now_ns() + REFRESH_INTERVAL_NS;
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_bellarex_streamutils_pacer_Pacer_nativeStopWaiting(JNIEnv *env, jobject self, jlong handle)
{
    pacer *p = (pacer *) (intptr_t) handle;
    if (p == NULL) {
        return;
    }
    pthread_mutex_lock(&p->lock);
    p->stopped = 1;
    pthread_cond_broadcast(&p->wake);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_bellarex_streamutils_pacer_Pacer_nativeDestroy(JNIEnv *env, jobject self, jlong handle)
{
    pacer *p = (pacer *) (intptr_t) handle;
    if (p == NULL) {
        return;
    }
    pthread_cond_destroy(&p->wake);
    pthread_mutex_destroy(&p->lock);
    free(p);
}
