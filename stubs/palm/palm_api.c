/*
 * Stand-in for PalmAPI, the palm engine's native library (System.loadLibrary("PalmAPI") in
 * com.lanvinex.palm.PalmBiometricsJNI and PalmCameraJNI). The third party's engine can't be had
 * here; this plain C/JNI library lets the project's code run up to the engine's licence check,
 * which stays in force: it accepts no licence. Create, Destroy, Now and SetConfig do their plain
 * work; every call on an engine handle answers InvalidLicense, and each frame or request it is
 * given queues a message with that status for WaitMessage, which blocks until one is queued or the
 * handle is destroyed. The Maven build compiles it with gcc into target/.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* PalmStatus codes */
#define STATUS_SUCCESS          0
#define STATUS_INVALID_HANDLE   0x8001
#define STATUS_INVALID_ARGUMENT 0x8002
#define STATUS_OUT_OF_MEMORY    0x8003
#define STATUS_INVALID_LICENSE  0x8005

struct engine {
    struct engine *next;
    int pending;   /* messages queued for WaitMessage */
    int waiters;   /* threads blocked in WaitMessage */
    int destroyed;
};

struct config {
    struct config *next;
    char *name;
    char *value;
};

struct camera {
    jlong created;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static struct engine *engines;  /* live engine handles */
static struct config *configs;

static jlong now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jobject status(JNIEnv *env, int code) {
    jclass cls = (*env)->FindClass(env, "com/lanvinex/palm/PalmStatus");
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance", "(I)Lcom/lanvinex/palm/PalmStatus;");
    return (*env)->CallStaticObjectMethod(env, cls, get, code);
}

/* Called with lock held. */
static struct engine *find(jlong handle) {
    struct engine *e;
    for (e = engines; e != NULL; e = e->next) {
        if ((jlong) (intptr_t) e == handle) return e;
    }
    return NULL;
}

/* Refuses a call on a handle; a call that would give results also queues a message for it. */
static jobject refuse(JNIEnv *env, jlong handle, int queues) {
    int code = STATUS_INVALID_LICENSE;
    pthread_mutex_lock(&lock);
    struct engine *e = find(handle);
    if (e == NULL) {
        code = STATUS_INVALID_HANDLE;
    } else if (queues) {
        e->pending++;
        pthread_cond_broadcast(&changed);
    }
    pthread_mutex_unlock(&lock);
    return status(env, code);
}

JNIEXPORT jlong JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_Now(JNIEnv *env, jclass cls) {
    return now_ms();
}

JNIEXPORT jlong JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_Create(JNIEnv *env, jclass cls, jobject st) {
    struct engine *e = calloc(1, sizeof *e);
    if (e == NULL) return 0;
    pthread_mutex_lock(&lock);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_Destroy(JNIEnv *env, jclass cls, jlong handle) {
    pthread_mutex_lock(&lock);
    struct engine **p = &engines;
    while (*p != NULL && (jlong) (intptr_t) *p != handle) p = &(*p)->next;
    struct engine *e = *p;
    if (e != NULL) {
        *p = e->next;
        e->destroyed = 1;
        pthread_cond_broadcast(&changed);
        while (e->waiters > 0) pthread_cond_wait(&changed, &lock);
        free(e);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_SetConfig(JNIEnv *env, jclass cls, jstring name, jstring value) {
    if (name == NULL || value == NULL) return status(env, STATUS_INVALID_ARGUMENT);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *v = (*env)->GetStringUTFChars(env, value, NULL);
    int code = STATUS_SUCCESS;
    char *copy = strdup(v);
    pthread_mutex_lock(&lock);
    struct config *c = configs;
    while (c != NULL && strcmp(c->name, n) != 0) c = c->next;
    if (copy == NULL) {
        code = STATUS_OUT_OF_MEMORY;
    } else if (c != NULL) {
        free(c->value);
        c->value = copy;
    } else if ((c = calloc(1, sizeof *c)) != NULL && (c->name = strdup(n)) != NULL) {
        c->value = copy;
        c->next = configs;
        configs = c;
    } else {
        free(c);
        free(copy);
        code = STATUS_OUT_OF_MEMORY;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, value, v);
    return status(env, code);
}

/* Calls on a handle, all refused; those that would give results queue a message. */
#define REFUSED(name, queues, ...) \
    JNIEXPORT jobject JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_##name(JNIEnv *env, jclass cls, jlong handle, ##__VA_ARGS__) { \
        return refuse(env, handle, queues); \
    }

REFUSED(ProcessFrame, 1, jobject frame)
REFUSED(Model, 1)
REFUSED(LoadModel, 0, jbyteArray model, jobject id)
REFUSED(UnloadModel, 0, jobject id)
REFUSED(AddModel, 1, jobject id)
REFUSED(RemoveModel, 1, jobject id)
REFUSED(ExtractModelMask, 1, jobject id)
REFUSED(Match, 1, jobjectArray ids)
REFUSED(SetCameraOrientation, 0, jint rot)

/* Blocks until a message is queued for the handle; NULL once the handle is destroyed. */
JNIEXPORT jobject JNICALL Java_com_lanvinex_palm_PalmBiometricsJNI_WaitMessage(JNIEnv *env, jclass cls, jlong handle) {
    int got = 0;
    pthread_mutex_lock(&lock);
    struct engine *e = find(handle);
    if (e != NULL) {
        e->waiters++;
        while (e->pending == 0 && !e->destroyed) pthread_cond_wait(&changed, &lock);
        e->waiters--;
        if (e->destroyed) {
            pthread_cond_broadcast(&changed);
        } else {
            e->pending--;
            got = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    if (!got) return NULL;

    jclass types = (*env)->FindClass(env, "com/lanvinex/palm/PalmMessageEnum");
    jobject none = (*env)->CallStaticObjectMethod(env, types,
            (*env)->GetStaticMethodID(env, types, "getInstance", "(I)Lcom/lanvinex/palm/PalmMessageEnum;"), 0);
    jclass msgs = (*env)->FindClass(env, "com/lanvinex/palm/PalmMessage");
    jobject message = (*env)->NewObject(env, msgs,
            (*env)->GetMethodID(env, msgs, "<init>", "(Lcom/lanvinex/palm/PalmMessageEnum;)V"), none);
    (*env)->SetObjectField(env, message,
            (*env)->GetFieldID(env, msgs, "status", "Lcom/lanvinex/palm/PalmStatus;"),
            status(env, STATUS_INVALID_LICENSE));
    return message;
}

JNIEXPORT jlong JNICALL Java_com_lanvinex_palm_PalmCameraJNI_Now(JNIEnv *env, jclass cls) {
    return now_ms();
}

JNIEXPORT jlong JNICALL Java_com_lanvinex_palm_PalmCameraJNI_Create(JNIEnv *env, jclass cls) {
    struct camera *c = calloc(1, sizeof *c);
    if (c == NULL) return 0;
    c->created = now_ms();
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_lanvinex_palm_PalmCameraJNI_Destroy(JNIEnv *env, jclass cls, jlong handle) {
    free((struct camera *) (intptr_t) handle);
}
