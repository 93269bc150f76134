/*
 * Stand-in for the game engine's native settings library, which lives inside the engine and is not
 * part of this project. initialize writes the resolution it is given to a file in the given
 * directory; status reports the error number of the last failed initialize.
 */
#include <errno.h>
#include <jni.h>
#include <stdio.h>

static int last_error;

JNIEXPORT jboolean JNICALL Java_org_lorvolin_nfsu20147_settings_NativeSettings_initialize(
        JNIEnv *env, jclass type, jstring directory, jstring resolution) {
    const char *folder = (*env)->GetStringUTFChars(env, directory, NULL);
    const char *value = (*env)->GetStringUTFChars(env, resolution, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/resolution", folder);

    FILE *file = fopen(path, "w");
    int written = file != NULL && fputs(value, file) >= 0;
    if (file != NULL && fclose(file) != 0) {
        written = 0;
    }
    last_error = written ? 0 : errno;

    (*env)->ReleaseStringUTFChars(env, resolution, value);
    (*env)->ReleaseStringUTFChars(env, directory, folder);
    return written ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_org_lorvolin_nfsu20147_settings_NativeSettings_status(
        JNIEnv *env, jclass type) {
    return last_error;
}
