/*
 * Wraps Gpx with callbacks: onPreConvert always comes first, then exactly one of onConvertSuccess
 * or onConvertFailed; onConvertProgress is never called here.
 */
package cn.evbelor.library.utils;

import cn.evbelor.api.Gpx;
import cn.evbelor.api.X3gStatus;

/**
 * 转换工具: G-code to X3G through Gpx, for the machine of MachineManager.
 */
public class ConvertUtils {
    public interface Callback<T> {
        void onPreConvert();

        void onConvertSuccess(T result, X3gStatus x3gStatus);

        void onConvertProgress(String msg, int progress);

        void onConvertFailed(String msg);
    }

    /**
     * Converts synchronously on the caller's thread.
     */
    public static void gcodeToX3g(String gcode, Callback<byte[]> callback) {
        callback.onPreConvert();
        X3gStatus x3gStatus = new X3gStatus(0, 0);
        // MachineManager.getInstance must have run first; otherwise instance is null and this line
        // throws NullPointerException after onPreConvert.
        byte[] result = Gpx.gpxConvertGcode(MachineManager.instance.machine, gcode, x3gStatus);
        if (result == null || result.length == 0) {
            callback.onConvertFailed("gcode to x3g failed");
            return;
        }
        callback.onConvertSuccess(result, x3gStatus);
    }
}
