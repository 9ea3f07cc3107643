/* Shared helper of the native stand-ins: logs through android.util.Log (stdout would corrupt the test channel). */
#ifndef STUB_LOG_H
#define STUB_LOG_H
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>

static inline void stub_log(JNIEnv *env, const char *tag, const char *format, ...) {
    char text[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring jtag = (*env)->NewStringUTF(env, tag);
    jstring jtext = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, jtag, jtext);
    (*env)->DeleteLocalRef(env, jtag);
    (*env)->DeleteLocalRef(env, jtext);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buffer (empty for null). */
static inline const char *stub_str(JNIEnv *env, jstring value, char *buffer, size_t size) {
    buffer[0] = 0;
    if (value == NULL) return buffer;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}
#endif
