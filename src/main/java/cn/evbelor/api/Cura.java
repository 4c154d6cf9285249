/*
 * Loads the CuraEngine native library and exposes its static slicing call.
 */
package cn.evbelor.api;

public class Cura {
    static{
        System.loadLibrary("CuraEngine");
    }
    /**
     * Returns the native result as bytes and reports progress through the given callback.
     */
    public native static byte[] slice(String[] params,SliceCallback callback);

}
