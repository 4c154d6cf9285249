/*
 * Binds the evbelorGpx native library, loaded at class initialization, to static methods that take
 * a Machine and G-code and return bytes.
 */
package cn.evbelor.api;

public class Gpx {
    static{
        System.loadLibrary("evbelorGpx");
    }
    public native static int gpxInit(Machine machine);
    public native static byte[] gpxConvertGcode(Machine machine, String content, X3gStatus x3gStatus);
    public native static byte[] gpxConverPieceGcode(String content, X3gStatus x3gStatus);
    public native static byte[] getInitX3g();
}
