/*
 * Mutable job record: content is set before the job is handed on, send grows as bytes go out, and
 * the callback hears the job's events; Example reads getSend in onFinished as the total bytes
 * sent.
 */
package cn.evbelor.library.bean;

/**
 * 机器任务: its content (G-code, X3G bytes or the file to print), how many bytes have been sent
 * and the callback that hears its events.
 */
public class MachineTask<T> {
    protected T content;
    private long send;
    private TaskCallback taskCallback;

    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    public long getSend() {
        return send;
    }

    public void setSend(long send) {
        this.send = send;
    }

    public TaskCallback getTaskCallback() {
        return taskCallback;
    }

    public void setTaskCallback(TaskCallback taskCallback) {
        this.taskCallback = taskCallback;
    }
}
