/* Native half of com.mediatek.mobilelog.MobileLogJNI. */
#include <jni.h>
#include <sys/stat.h>

/* Makes the file readable by others (mode 0644); returns chmod's result. */
JNIEXPORT jint JNICALL
Java_com_mediatek_mobilelog_MobileLogJNI_chmod_1file(JNIEnv *env, jclass clazz, jstring filename)
{
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    int ret;

    if (path == NULL) {
        return -1;
    }
    ret = chmod(path, 0644);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    return ret;
}
