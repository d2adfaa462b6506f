/*
 * Stand-in for the SDK's native core, which is not part of this repository. It implements the
 * entry points that the Kotlin classes declare as `external`, and the calls of stubs/NativeCore.kt,
 * through which the tests and the example act as the core. It keeps a table of handles, each a
 * native channel or future: a channel's current value and the Kotlin channel connected to it.
 * Freeing a handle twice throws IllegalStateException, as the real core would crash.
 * It never writes to stdout.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

typedef struct {
    int live;
    int has_value;
    jobject value;   /* global reference, the channel's current value */
    jobject channel; /* global reference to the connected Kotlin channel, or NULL */
} Handle;

typedef struct {
    jlong id;
    int active;
} AppState;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Handle *handles;
static jlong handle_count, handle_capacity;
static AppState *states;
static jlong state_count, state_capacity;

/* Handles count from 1; call with the lock held. */
static Handle *find(jlong id) {
    return id >= 1 && id <= handle_count ? &handles[id - 1] : NULL;
}

static jlong new_handle(JNIEnv *env, int has_value, jobject value) {
    pthread_mutex_lock(&lock);
    if (handle_count == handle_capacity) {
        handle_capacity = handle_capacity ? handle_capacity * 2 : 64;
        handles = realloc(handles, handle_capacity * sizeof(Handle));
    }
    Handle *h = &handles[handle_count++];
    h->live = 1;
    h->has_value = has_value;
    h->value = value ? (*env)->NewGlobalRef(env, value) : NULL;
    h->channel = NULL;
    jlong id = handle_count;
    pthread_mutex_unlock(&lock);
    return id;
}

static void add_value(JNIEnv *env, jobject channel, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, channel);
    jmethodID add = (*env)->GetMethodID(env, cls, "addValue", "(Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, channel, add, value);
}

static jlong channel_ptr(JNIEnv *env, jobject channel) {
    jclass cls = (*env)->GetObjectClass(env, channel);
    return (*env)->GetLongField(env, channel, (*env)->GetFieldID(env, cls, "nativePtr", "J"));
}

static void dispose(JNIEnv *env, jlong id) {
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    int was_live = h && h->live;
    if (was_live) {
        h->live = 0;
        if (h->value) (*env)->DeleteGlobalRef(env, h->value);
        if (h->channel) (*env)->DeleteGlobalRef(env, h->channel);
        h->value = h->channel = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (!was_live) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "native handle freed twice or never created");
    }
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_ChannelImpl_connectNative(JNIEnv *env, jobject self) {
    jlong id = channel_ptr(env, self);
    jobject value = NULL;
    int has_value = 0;
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    if (h && h->live) {
        if (h->channel) (*env)->DeleteGlobalRef(env, h->channel);
        h->channel = (*env)->NewGlobalRef(env, self);
        has_value = h->has_value;
        value = h->value ? (*env)->NewLocalRef(env, h->value) : NULL;
    }
    pthread_mutex_unlock(&lock);
    /* The current value goes to a newly connected channel at once. */
    if (has_value) add_value(env, self, value);
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_ChannelImpl_disconnectNative(JNIEnv *env, jobject self) {
    jlong id = channel_ptr(env, self);
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    if (h && h->channel) {
        (*env)->DeleteGlobalRef(env, h->channel);
        h->channel = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_ChannelImpl_dispose(JNIEnv *env, jclass cls, jlong id) {
    dispose(env, id);
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_FutureImpl_dispose(JNIEnv *env, jclass cls, jlong id) {
    dispose(env, id);
}

JNIEXPORT jobject JNICALL Java_ru_alneria_sdk_BufferedChannelImpl_getValueNative(JNIEnv *env, jobject self) {
    jlong id = channel_ptr(env, self);
    jobject value = NULL;
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    if (h && h->value) value = (*env)->NewLocalRef(env, h->value);
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_platform_ApplicationStateManager_sendApplicationStateChanged(
        JNIEnv *env, jobject self, jlong id, jboolean active) {
    pthread_mutex_lock(&lock);
    jlong i = 0;
    while (i < state_count && states[i].id != id) i++;
    if (i == state_count) {
        if (state_count == state_capacity) {
            state_capacity = state_capacity ? state_capacity * 2 : 16;
            states = realloc(states, state_capacity * sizeof(AppState));
        }
        states[state_count++].id = id;
    }
    states[i].active = active ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_stubs_NativeCore_newChannel(JNIEnv *env, jobject self) {
    return new_handle(env, 0, NULL);
}

JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_stubs_NativeCore_newChannelWithValue(JNIEnv *env, jobject self, jobject value) {
    return new_handle(env, 1, value);
}

JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_stubs_NativeCore_newFuture(JNIEnv *env, jobject self) {
    return new_handle(env, 0, NULL);
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_stubs_NativeCore_send(JNIEnv *env, jobject self, jlong id, jobject value) {
    jobject channel = NULL;
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    if (h && h->live) {
        if (h->value) (*env)->DeleteGlobalRef(env, h->value);
        h->value = value ? (*env)->NewGlobalRef(env, value) : NULL;
        h->has_value = 1;
        channel = h->channel ? (*env)->NewLocalRef(env, h->channel) : NULL;
    }
    pthread_mutex_unlock(&lock);
    if (channel) add_value(env, channel, value);
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_stubs_NativeCore_failFuture(JNIEnv *env, jobject self, jobject future, jstring message) {
    jclass cls = (*env)->GetObjectClass(env, future);
    jmethodID set = (*env)->GetMethodID(env, cls, "setNativeException", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, future, set, message);
}

JNIEXPORT jboolean JNICALL Java_ru_alneria_sdk_stubs_NativeCore_isLive(JNIEnv *env, jobject self, jlong id) {
    pthread_mutex_lock(&lock);
    Handle *h = find(id);
    jboolean live = h && h->live;
    pthread_mutex_unlock(&lock);
    return live;
}

JNIEXPORT jint JNICALL Java_ru_alneria_sdk_stubs_NativeCore_applicationStateNative(JNIEnv *env, jobject self, jlong id) {
    jint state = -1;
    pthread_mutex_lock(&lock);
    for (jlong i = 0; i < state_count; i++) {
        if (states[i].id == id) state = states[i].active;
    }
    pthread_mutex_unlock(&lock);
    return state;
}
