/*
 * Stand-in for the game engine (host program): replaces the engine's native libraries, which
 * implement the native methods of the project's classes. Each method is bound, by
 * com.rockstargames.oswrapper.NativeHost through registerAll, to one plain function per return
 * type: 0, false, 0L, 0f, 0.0 or null, and a void method does nothing; a boolean method that
 * hands the engine a message (its name begins with "send" or "nativeSend") answers true, the
 * engine took it. A running engine has a live session: a long method whose name contains
 * "Session", "Epoch" or "Expect" (an edit session, a connection or GPS epoch, the ticket of an
 * expected frame) answers 1, and a boolean method whose first parameter is a long (descriptor
 * begins "(J"), a call about such a handle, answers true: the session is live, took the command,
 * the frame was drawn. Other long methods (counters, sizes, packed state) answer 0. The
 * functions take only (JNIEnv*, jobject) and leave the further arguments unread, which the Arm64
 * and x86-64 Linux calling conventions allow.
 */
#include <jni.h>
#include <string.h>

static void answer_void(JNIEnv *env, jobject self) { (void) env; (void) self; }
static jboolean answer_boolean(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
static jboolean answer_sent(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_TRUE; }
static jbyte answer_byte(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
static jchar answer_char(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
static jshort answer_short(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
static jint answer_int(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
static jlong answer_long(JNIEnv *env, jobject self) { (void) env; (void) self; return 0; }
static jlong answer_live(JNIEnv *env, jobject self) { (void) env; (void) self; return 1; }
static jfloat answer_float(JNIEnv *env, jobject self) { (void) env; (void) self; return 0.0f; }
static jdouble answer_double(JNIEnv *env, jobject self) { (void) env; (void) self; return 0.0; }
static jobject answer_object(JNIEnv *env, jobject self) { (void) env; (void) self; return NULL; }

/* Picks the answer from the return type (after ')'), the name and the first parameter's type. */
static void *answer_for(const char *name, const char *sig) {
    const char *ret = sig;
    while (*ret && *ret != ')') ret++;
    if (*ret == ')') ret++;
    switch (*ret) {
    case 'V': return (void *) answer_void;
    case 'Z':
        return strncmp(name, "send", 4) == 0 || strncmp(name, "nativeSend", 10) == 0
                || strncmp(sig, "(J", 2) == 0 ? (void *) answer_sent : (void *) answer_boolean;
    case 'B': return (void *) answer_byte;
    case 'C': return (void *) answer_char;
    case 'S': return (void *) answer_short;
    case 'I': return (void *) answer_int;
    case 'J':
        return strstr(name, "Session") || strstr(name, "Epoch") || strstr(name, "Expect")
                ? (void *) answer_live : (void *) answer_long;
    case 'F': return (void *) answer_float;
    case 'D': return (void *) answer_double;
    default: return (void *) answer_object;
    }
}

/*
 * NativeHost.registerAll(Class, String[] names, String[] sigs): binds every named method of the
 * class. Returns the number bound, or -1 when RegisterNatives refuses (its exception is left
 * pending for the Java caller).
 */
JNIEXPORT jint JNICALL Java_com_rockstargames_oswrapper_NativeHost_registerAll(
        JNIEnv *env, jclass host, jclass target, jobjectArray names, jobjectArray sigs) {
    (void) host;
    jsize count = (*env)->GetArrayLength(env, names);
    if (count == 0) return 0;
    JNINativeMethod methods[count];
    jstring nameStrings[count];
    jstring sigStrings[count];
    for (jsize i = 0; i < count; i++) {
        nameStrings[i] = (jstring) (*env)->GetObjectArrayElement(env, names, i);
        sigStrings[i] = (jstring) (*env)->GetObjectArrayElement(env, sigs, i);
        methods[i].name = (char *) (*env)->GetStringUTFChars(env, nameStrings[i], NULL);
        methods[i].signature = (char *) (*env)->GetStringUTFChars(env, sigStrings[i], NULL);
        methods[i].fnPtr = answer_for(methods[i].name, methods[i].signature);
    }
    jint result = (*env)->RegisterNatives(env, target, methods, count);
    for (jsize i = 0; i < count; i++) {
        (*env)->ReleaseStringUTFChars(env, nameStrings[i], methods[i].name);
        (*env)->ReleaseStringUTFChars(env, sigStrings[i], methods[i].signature);
        (*env)->DeleteLocalRef(env, nameStrings[i]);
        (*env)->DeleteLocalRef(env, sigStrings[i]);
    }
    return result == JNI_OK ? count : -1;
}
