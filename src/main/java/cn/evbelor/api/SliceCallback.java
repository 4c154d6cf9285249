package cn.evbelor.api;

/**
 * Passed to Cura.slice to receive progress while the native slicer runs.
 */
public interface SliceCallback {
    /**
     * 回调进度
     * @param activity 目前运行的方法
     * @param gcodeLength 目前已生成的gcode的长度
     * @param total 全部的gcode的长度
     * @param percent 当前进度
     */
    void onProgress(String activity, int gcodeLength, int total, float percent);
}
