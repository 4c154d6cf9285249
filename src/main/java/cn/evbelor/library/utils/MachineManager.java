/*
 * Process-wide singleton: the first getInstance call keeps its Context and runs X3gExecutors.init
 * once; later calls ignore their argument.
 */
package cn.evbelor.library.utils;

import android.content.Context;

import cn.evbelor.api.Machine;

/**
 * 机器管理类: holds the machine the library drives and sets up X3gExecutors for it.
 */
public class MachineManager {
    /**
     * Package-visible so ConvertUtils can read instance.machine without needing a Context.
     */
    static MachineManager instance;
    public Context context;
    /**
     * Set by the caller before any job runs; read by X3gExecutors, MachineController and
     * ConvertUtils.
     */
    public Machine machine;

    public static synchronized MachineManager getInstance(Context context) {
        if (instance == null) {
            instance = new MachineManager(context);
        }
        return instance;
    }

    private MachineManager(Context context) {
        this.context = context;
        X3gExecutors.init(this);
    }

    /**
     * Stops the board and the running task.
     */
    public void cancel() {
        X3gExecutors.execStop();
    }
}
