/*
 * Loads the mobilelog_jni native library on first use of the class and exposes its chmod_file
 * function to Java callers.
 */
package com.mediatek.mobilelog;

/**
 * this class used to call jni functions.
 */
public class MobileLogJNI {

    static {
        System.loadLibrary("mobilelog_jni");
    }

    /**
     * change log file to readable.
     *
     * @param filename
     *            the file name which need to be readable.
     */
    public static native int chmod_file(String filename);

}
