/*
 * Plain stand-in for the native engine "exoengine" (libexoengine.so), which runs .exo apps.
 * The real engine is not part of this repository and is not rebuilt here. This stand-in exports
 * only the natives that ExoAndroidLauncher declares and the Java code calls; each prints one line
 * with its arguments. It runs no eXo: androidLauncher blocks until the page of that mio asks to
 * close it (jniSetWebStatus "close" followed by queueKEvent "browser:miocommand", which is what
 * ExoWebViewClient sends for an exo:close link), then returns.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define MAX_MIOS 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int lastMio = 0;
static int closeAsked[MAX_MIOS];
static int closed[MAX_MIOS];

static int known(jint mio) { return mio > 0 && mio < MAX_MIOS; }

/* prints "name(ints..., "text")" as one line; text may be NULL */
static void report(JNIEnv *env, const char *name, const char *ints, jstring text)
{
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    printf("exoengine: %s(%s%s%s%s%s)\n", name, ints, s && *ints ? ", " : "",
           s ? "\"" : "", s ? s : "", s ? "\"" : "");
    fflush(stdout);
    if (s)
        (*env)->ReleaseStringUTFChars(env, text, s);
}

/* report() for a call whose only int is the mio */
static void reportMio(JNIEnv *env, const char *name, jint mio, jstring text)
{
    char ints[16];
    snprintf(ints, sizeof ints, "%d", mio);
    report(env, name, ints, text);
}

#define FN(name) Java_com_priravel_ui_classroombrowser_ExoAndroidLauncher_##name

JNIEXPORT void JNICALL FN(exosetup)(JNIEnv *env, jobject self, jstring filesDir)
{
    report(env, "exosetup", "", filesDir);
}

JNIEXPORT jint JNICALL FN(createMio)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    int mio = ++lastMio;
    pthread_mutex_unlock(&lock);
    printf("exoengine: createMio() = %d\n", mio);
    fflush(stdout);
    return mio;
}

JNIEXPORT void JNICALL FN(jniSetupAndroidJNI)(JNIEnv *env, jobject self, jint mio)
{
    reportMio(env, "jniSetupAndroidJNI", mio, NULL);
}

JNIEXPORT void JNICALL FN(androidLauncher)(JNIEnv *env, jobject self, jstring path, jint mio)
{
    reportMio(env, "androidLauncher", mio, path);
    pthread_mutex_lock(&lock);
    while (known(mio) && !closed[mio])
        pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
    printf("exoengine: androidLauncher(%d) ended\n", mio);
    fflush(stdout);
}

JNIEXPORT void JNICALL FN(cleanMio)(JNIEnv *env, jobject self, jint mio)
{
    reportMio(env, "cleanMio", mio, NULL);
}

JNIEXPORT void JNICALL FN(jniClearBrowsers)(JNIEnv *env, jobject self, jint mio)
{
    reportMio(env, "jniClearBrowsers", mio, NULL);
}

JNIEXPORT void JNICALL FN(queueKEvent)(JNIEnv *env, jobject self, jint mio, jstring event,
                                       jboolean transBool, jint transInt, jboolean raw)
{
    char ints[64];
    snprintf(ints, sizeof ints, "%d, %d, %d, %d", mio, transBool, transInt, raw);
    report(env, "queueKEvent", ints, event);
    const char *e = (*env)->GetStringUTFChars(env, event, NULL);
    pthread_mutex_lock(&lock);
    if (known(mio) && closeAsked[mio] && strcmp(e, "browser:miocommand") == 0) {
        closed[mio] = 1;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, event, e);
}

/* the first int is the mio, as ExoWebViewClient passes it */
static jint setText(JNIEnv *env, const char *name, jint mio, jint handle, jstring text)
{
    char ints[32];
    snprintf(ints, sizeof ints, "%d, %d", mio, handle);
    report(env, name, ints, text);
    return 1;
}

JNIEXPORT jint JNICALL FN(jniSetWebStatus)(JNIEnv *env, jobject self, jint mio, jint handle, jstring status)
{
    const char *s = (*env)->GetStringUTFChars(env, status, NULL);
    pthread_mutex_lock(&lock);
    if (known(mio))
        closeAsked[mio] = strcmp(s, "close") == 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, status, s);
    return setText(env, "jniSetWebStatus", mio, handle, status);
}

JNIEXPORT jint JNICALL FN(jniSetBrowserURL)(JNIEnv *env, jobject self, jint mio, jint handle, jstring url)
{
    return setText(env, "jniSetBrowserURL", mio, handle, url);
}

JNIEXPORT jint JNICALL FN(jniSetCopyToID)(JNIEnv *env, jobject self, jint mio, jint handle, jstring copyToId)
{
    return setText(env, "jniSetCopyToID", mio, handle, copyToId);
}

JNIEXPORT jint JNICALL FN(jniSetCallback)(JNIEnv *env, jobject self, jint mio, jint handle, jstring callback)
{
    return setText(env, "jniSetCallback", mio, handle, callback);
}
