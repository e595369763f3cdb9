package com.lansalia;

/**
 * Binds only after proceedFile has loaded the JNIHelper library.
 */
public class NativeCall {
    // definition of external DLL function
    public static native boolean SendToLansalia( String LocalPath, byte[] aContent, String sDocumentText );
}
