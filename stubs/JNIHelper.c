/*
 * Stand-in for the maker's JNIHelper native library, which can't be had here.
 * Like a receiver, it stores what it is handed in the folder named by LANSALIA_OUTBOX:
 * the file's bytes under the document's file name, the body text beside it as <file name>.txt.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int writeFile(JNIEnv *env, const char *dir, const char *name, const char *suffix, jbyteArray content)
{
    char target[4096];
    jsize length = (*env)->GetArrayLength(env, content);
    jbyte *bytes = (*env)->GetByteArrayElements(env, content, NULL);
    FILE *file;
    int ok = 0;

    snprintf(target, sizeof target, "%s/%s%s", dir, name, suffix);
    file = fopen(target, "wb");
    if (file != NULL) {
        ok = fwrite(bytes, 1, length, file) == (size_t)length;
        ok = fclose(file) == 0 && ok;
    }
    (*env)->ReleaseByteArrayElements(env, content, bytes, JNI_ABORT);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_lansalia_NativeCall_SendToLansalia(JNIEnv *env, jclass cls, jstring LocalPath, jbyteArray aContent, jstring sDocumentText)
{
    const char *outbox = getenv("LANSALIA_OUTBOX");
    const char *path;
    const char *name;
    jbyteArray text;
    jmethodID getBytes;
    int ok;

    if (outbox == NULL)
        return JNI_FALSE;
    /* the body text as UTF-8, not JNI's modified UTF-8 */
    getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sDocumentText), "getBytes", "(Ljava/lang/String;)[B");
    text = (*env)->CallObjectMethod(env, sDocumentText, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    path = (*env)->GetStringUTFChars(env, LocalPath, NULL);
    name = strrchr(path, '/') != NULL ? strrchr(path, '/') + 1 : path;
    ok = writeFile(env, outbox, name, "", aContent) && writeFile(env, outbox, name, ".txt", text);
    (*env)->ReleaseStringUTFChars(env, LocalPath, path);
    return ok ? JNI_TRUE : JNI_FALSE;
}
