/*
 * A task stopped mid-run reports onStart, then onCancel, as MachineControllerTest checks.
 */
package cn.evbelor.library.bean;

/**
 * 任务回调, posted on the main thread by X3gExecutors.
 */
public interface TaskCallback {
    void onStart();

    void onFinished();

    void onError();

    void onCancel();
}
