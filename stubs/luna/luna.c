/*
 * Stand-in for libluna, the native engine that draws the whole UI of the app. The real engine is
 * not in the repository; this small JNI library implements every native method of
 * com.apple.atve.luna.Native and com.apple.atve.iap.IapNativeInterface so that the Java program
 * runs. It has no screens and calls nothing back: it keeps each registered object as a global
 * reference and writes one line per call, "name arg arg ...", to System.out and, when the system
 * property luna.trace names a file (read once at load), appends the same line there.
 *
 * drawFrame answers FRAME_RESULT_NO_ROOT (0) before initLuna; after it FRAME_RESULT_FRAME_DRAWN
 * (1) when any other call reached the engine since the last frame, else
 * FRAME_RESULT_FRAME_NO_CHANGE (2); and FRAME_RESULT_APP_TERMINATED (3) once the Back key was
 * released (keyInput(4, *, false)): with no screens, Back at the root means exit. initLuna starts
 * the engine afresh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *trace_file;
static int initialized, changed, terminated;
static jobject registered[8];

enum { REG_AX, REG_DEVICE, REG_META, REG_TTS, REG_CONTROL, REG_STORAGE, REG_IAP, REG_VIDEO };

/* A growing text buffer for one line. */
typedef struct { char *text; size_t len, cap; } line_t;

static void add(line_t *l, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (l->len + n + 1 > l->cap) {
        l->cap = (l->len + n + 1) * 2;
        l->text = realloc(l->text, l->cap);
    }
    va_start(ap, fmt);
    vsnprintf(l->text + l->len, n + 1, fmt, ap);
    va_end(ap);
    l->len += n;
}

static void add_jstring(JNIEnv *env, line_t *l, jstring s) {
    if (s == NULL) {
        add(l, "null");
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    add(l, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring call_string(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    jstring s = (jstring) (*env)->CallObjectMethod(env, obj, m);
    (*env)->DeleteLocalRef(env, c);
    return s;
}

static void add_object(JNIEnv *env, line_t *l, jobject obj);

static jstring class_name(JNIEnv *env, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jstring name = call_string(env, cls, "java/lang/Class", "getName", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    return name;
}

/* A plain data object (caps, touch point, IAP data): {field=value,...} from its declared fields. */
static void add_fields(JNIEnv *env, line_t *l, jobject obj) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jclass field_class = (*env)->FindClass(env, "java/lang/reflect/Field");
    jclass modifier_class = (*env)->FindClass(env, "java/lang/reflect/Modifier");
    jmethodID fields_m = (*env)->GetMethodID(env, class_class, "getDeclaredFields", "()[Ljava/lang/reflect/Field;");
    jmethodID access_m = (*env)->GetMethodID(env, field_class, "setAccessible", "(Z)V");
    jmethodID get_m = (*env)->GetMethodID(env, field_class, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID mods_m = (*env)->GetMethodID(env, field_class, "getModifiers", "()I");
    jmethodID static_m = (*env)->GetStaticMethodID(env, modifier_class, "isStatic", "(I)Z");
    jobjectArray fields = (jobjectArray) (*env)->CallObjectMethod(env, cls, fields_m);
    jsize n = (*env)->GetArrayLength(env, fields);
    int first = 1;
    add(l, "{");
    for (jsize i = 0; i < n; i++) {
        jobject f = (*env)->GetObjectArrayElement(env, fields, i);
        jint mods = (*env)->CallIntMethod(env, f, mods_m);
        jstring name = call_string(env, f, "java/lang/reflect/Field", "getName", "()Ljava/lang/String;");
        const char *c = (*env)->GetStringUTFChars(env, name, NULL);
        int synthetic = strchr(c, '$') != NULL;
        if (!synthetic && !(*env)->CallStaticBooleanMethod(env, modifier_class, static_m, mods)) {
            (*env)->CallVoidMethod(env, f, access_m, JNI_TRUE);
            jobject value = (*env)->CallObjectMethod(env, f, get_m, obj);
            add(l, "%s%s=", first ? "" : ",", c);
            add_object(env, l, value);
            first = 0;
            if (value != NULL) (*env)->DeleteLocalRef(env, value);
        }
        (*env)->ReleaseStringUTFChars(env, name, c);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, f);
    }
    add(l, "}");
    (*env)->DeleteLocalRef(env, fields);
    (*env)->DeleteLocalRef(env, class_class);
    (*env)->DeleteLocalRef(env, field_class);
    (*env)->DeleteLocalRef(env, modifier_class);
    (*env)->DeleteLocalRef(env, cls);
}

static void add_object(JNIEnv *env, line_t *l, jobject obj) {
    if (obj == NULL) {
        add(l, "null");
        return;
    }
    jstring name = class_name(env, obj);
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    if (c[0] == '[' && c[1] == 'L') {
        jsize n = (*env)->GetArrayLength(env, (jarray) obj);
        add(l, "[");
        for (jsize i = 0; i < n; i++) {
            jobject e = (*env)->GetObjectArrayElement(env, (jobjectArray) obj, i);
            if (i) add(l, ",");
            add_object(env, l, e);
            if (e != NULL) (*env)->DeleteLocalRef(env, e);
        }
        add(l, "]");
    } else if (c[0] == '[' || strncmp(c, "java.", 5) == 0) {
        jstring s = call_string(env, obj, "java/lang/Object", "toString", "()Ljava/lang/String;");
        add_jstring(env, l, s);
        (*env)->DeleteLocalRef(env, s);
    } else {
        add_fields(env, l, obj);
    }
    (*env)->ReleaseStringUTFChars(env, name, c);
    (*env)->DeleteLocalRef(env, name);
}

static void add_class(JNIEnv *env, line_t *l, jobject obj) {
    if (obj == NULL) {
        add(l, "null");
        return;
    }
    jstring name = class_name(env, obj);
    add_jstring(env, l, name);
    (*env)->DeleteLocalRef(env, name);
}

/* Writes the line to System.out and the trace file; marks that the engine got a call. */
static void emit(JNIEnv *env, line_t *l) {
    pthread_mutex_lock(&lock);
    changed = 1;
    if (trace_file != NULL) {
        fprintf(trace_file, "%s\n", l->text);
        fflush(trace_file);
    }
    pthread_mutex_unlock(&lock);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_f = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_f);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, l->text);
    (*env)->CallVoidMethod(env, out, println, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
    free(l->text);
}

/* One line from a name and a list of argument kinds: i int, z boolean, o object, c class name. */
static void trace(JNIEnv *env, const char *name, const char *kinds, ...) {
    line_t l = {0};
    va_list ap;
    add(&l, "%s", name);
    va_start(ap, kinds);
    for (const char *k = kinds; *k; k++) {
        add(&l, " ");
        switch (*k) {
        case 'i': add(&l, "%d", va_arg(ap, int)); break;
        case 'z': add(&l, "%s", va_arg(ap, int) ? "true" : "false"); break;
        case 'c': add_class(env, &l, va_arg(ap, jobject)); break;
        default: add_object(env, &l, va_arg(ap, jobject)); break;
        }
    }
    va_end(ap);
    emit(env, &l);
}

static void keep(JNIEnv *env, int slot, jobject obj) {
    if (registered[slot] != NULL) (*env)->DeleteGlobalRef(env, registered[slot]);
    registered[slot] = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "luna.trace");
    jstring path = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key);
    if (path != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, path, NULL);
        trace_file = fopen(c, "a");
        (*env)->ReleaseStringUTFChars(env, path, c);
    }
    return JNI_VERSION_1_6;
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_apple_atve_luna_Native_##name
#define IAP(name) JNIEXPORT void JNICALL Java_com_apple_atve_iap_IapNativeInterface_##name

NATIVE(void, init)(JNIEnv *env, jclass c, jint cdmMode) { trace(env, "init", "i", cdmMode); }

NATIVE(jint, drawFrame)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int result = !initialized ? 0 : terminated ? 3 : changed ? 1 : 2;
    changed = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

NATIVE(void, initLuna)(JNIEnv *env, jclass c, jstring installRoot, jint w, jint h, jint xdpi, jint ydpi,
                       jint refreshRate, jobjectArray args) {
    pthread_mutex_lock(&lock);
    initialized = 1;
    terminated = 0;
    pthread_mutex_unlock(&lock);
    trace(env, "initLuna", "oiiiiio", installRoot, w, h, xdpi, ydpi, refreshRate, args);
}

NATIVE(void, vcSeek)(JNIEnv *env, jclass c, jint ms) { trace(env, "vcSeek", "i", ms); }
NATIVE(void, vcTrackSkip)(JNIEnv *env, jclass c, jboolean forward) { trace(env, "vcTrackSkip", "z", forward); }
NATIVE(void, ttsUtteranceStarted)(JNIEnv *env, jclass c, jint id) { trace(env, "ttsUtteranceStarted", "i", id); }
NATIVE(void, ttsUtteranceEnded)(JNIEnv *env, jclass c, jint id) { trace(env, "ttsUtteranceEnded", "i", id); }
NATIVE(void, talkBackLongpress)(JNIEnv *env, jclass c) { trace(env, "talkBackLongpress", ""); }
NATIVE(void, ttsEngineKeyEvent)(JNIEnv *env, jclass c, jboolean mapped) { trace(env, "ttsEngineKeyEvent", "z", mapped); }
NATIVE(void, ttsEngineError)(JNIEnv *env, jclass c, jint error) { trace(env, "ttsEngineError", "i", error); }
NATIVE(void, postLunaEvent)(JNIEnv *env, jclass c, jint event) { trace(env, "postLunaEvent", "i", event); }

NATIVE(void, surfaceDimensionsChanged)(JNIEnv *env, jclass c, jint w, jint h, jint xdpi, jint ydpi) {
    trace(env, "surfaceDimensionsChanged", "iiii", w, h, xdpi, ydpi);
}

NATIVE(void, surfaceRestored)(JNIEnv *env, jclass c) { trace(env, "surfaceRestored", ""); }

NATIVE(void, registerAXVirtualViews)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_AX, o); trace(env, "registerAXVirtualViews", "c", o); }
NATIVE(void, registerDeviceProperties)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_DEVICE, o); trace(env, "registerDeviceProperties", "c", o); }
NATIVE(void, registerMediaMetaData)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_META, o); trace(env, "registerMediaMetaData", "c", o); }
NATIVE(void, registerTextToSpeech)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_TTS, o); trace(env, "registerTextToSpeech", "c", o); }
NATIVE(void, registerControlMessage)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_CONTROL, o); trace(env, "registerControlMessage", "c", o); }
NATIVE(void, registerSecureStorage)(JNIEnv *env, jclass c, jobject o) { keep(env, REG_STORAGE, o); trace(env, "registerSecureStorage", "c", o); }

NATIVE(void, virtualViewWasFocused)(JNIEnv *env, jclass c, jint id) { trace(env, "virtualViewWasFocused", "i", id); }

NATIVE(void, sendControlMessageResponse)(JNIEnv *env, jclass c, jint id, jboolean ok, jstring response) {
    trace(env, "sendControlMessageResponse", "izo", id, ok, response);
}

NATIVE(void, onCaptionStatusChanged)(JNIEnv *env, jclass c, jboolean on) { trace(env, "onCaptionStatusChanged", "z", on); }
NATIVE(void, onCaptionLanguageChanged)(JNIEnv *env, jclass c, jstring code) { trace(env, "onCaptionLanguageChanged", "o", code); }
NATIVE(void, onScreenReaderStatusChanged)(JNIEnv *env, jclass c, jboolean on) { trace(env, "onScreenReaderStatusChanged", "z", on); }
NATIVE(void, OnNetworkConnectivityChanged)(JNIEnv *env, jclass c, jstring status) { trace(env, "OnNetworkConnectivityChanged", "o", status); }
NATIVE(void, onAudioMuteStatusChanged)(JNIEnv *env, jclass c, jboolean mute) { trace(env, "onAudioMuteStatusChanged", "z", mute); }
NATIVE(void, deepLink)(JNIEnv *env, jclass c, jstring url) { trace(env, "deepLink", "o", url); }

NATIVE(void, keyInput)(JNIEnv *env, jclass c, jint keyCode, jint unicodeChar, jboolean pressed) {
    if (keyCode == 4 && !pressed) {
        pthread_mutex_lock(&lock);
        terminated = 1;
        pthread_mutex_unlock(&lock);
    }
    trace(env, "keyInput", "iiz", keyCode, unicodeChar, pressed);
}

NATIVE(void, multiTouchInput)(JNIEnv *env, jclass c, jboolean cancelled, jobjectArray points) {
    trace(env, "multiTouchInput", "zo", cancelled, points);
}

NATIVE(void, audioOutputChanged)(JNIEnv *env, jclass c, jboolean isBluetooth) { trace(env, "audioOutputChanged", "z", isBluetooth); }
NATIVE(void, mediaDecoderCapsChanged)(JNIEnv *env, jclass c, jobject caps) { trace(env, "mediaDecoderCapsChanged", "o", caps); }

NATIVE(void, mediaRegisterVideo)(JNIEnv *env, jclass c, jobject surface, jobject renderer) {
    keep(env, REG_VIDEO, renderer);
    trace(env, "mediaRegisterVideo", "zc", surface != NULL, renderer);
}

NATIVE(void, displayCapsChanged)(JNIEnv *env, jclass c, jobject caps) { trace(env, "displayCapsChanged", "o", caps); }

IAP(registerIapManager)(JNIEnv *env, jobject self, jobject manager) {
    keep(env, REG_IAP, manager);
    trace(env, "registerIapManager", "c", manager);
}

IAP(onPurchaseUpdatesResponse)(JNIEnv *env, jobject self, jstring requestId, jint status, jobject userData,
                               jobjectArray receipts) {
    trace(env, "onPurchaseUpdatesResponse", "oioo", requestId, status, userData, receipts);
}

IAP(onUserDataResponse)(JNIEnv *env, jobject self, jstring requestId, jint status, jobject userData) {
    trace(env, "onUserDataResponse", "oio", requestId, status, userData);
}

IAP(onProductDataResponse)(JNIEnv *env, jobject self, jstring requestId, jint status, jobjectArray skus,
                           jstring productData) {
    trace(env, "onProductDataResponse", "oioo", requestId, status, skus, productData);
}
