/*
 * Stand-in for the native NatDevice library, which Unity's plug-in ships beside these classes.
 * It binds CameraCallback's two natives and reports what each one got through android.util.Log
 * under the tag "NatDevice", so that a run shows it.
 */
#include <jni.h>
#include <stdio.h>

static void report (JNIEnv* env, const char* message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "NatDevice"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_ai_evvador_natdevice_CameraCallback_onCameraError (JNIEnv* env, jclass clazz, jlong handler, jlong context, jint error) {
    char message[128];
    snprintf(message, sizeof(message), "camera error %d for handler %lld context %lld", (int)error, (long long)handler, (long long)context);
    report(env, message);
}

JNIEXPORT void JNICALL Java_ai_evvador_natdevice_CameraCallback_onPixelBuffer (JNIEnv* env, jclass clazz, jlong handler, jlong context, jbyteArray buffer) {
    char message[128];
    snprintf(message, sizeof(message), "pixel buffer of %d bytes for handler %lld context %lld", (int)(*env)->GetArrayLength(env, buffer), (long long)handler, (long long)context);
    report(env, message);
}
