/*
 * Drives a controller reached through the IIC singleton: it writes X3G command bytes, polls a
 * 30-byte status frame into the shared MachineState, and reports task progress to callbacks on the
 * main thread. init must run first; it builds a handler thread for streaming whole files and a
 * LoopQueue whose runnables perform queued sends and whose idle hook polls status. Queued sends
 * wait until the device reports enough free queue space, and stop once the volatile isCancel flag
 * or the device error flag is set. execStream parses commands from a stream and hands each to
 * execBlockedBytes, which blocks until the queue has sent it. Status flags decide when a task is
 * finished, while execStop and the error path cancel loops and send STOP.
 */
package cn.evbelor.library.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import cn.evbelor.api.Gpx;
import cn.evbelor.api.X3gStatus;
import cn.evbelor.library.bean.BytesTask;
import cn.evbelor.library.bean.MachineState;
import cn.evbelor.library.bean.MachineTask;
import cn.evbelor.library.sqlite.SQLiteHelper;
import cn.evbelor.library.stm32.IIC;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

public class X3gExecutors {
    public static final String TAG = X3gExecutors.class.getSimpleName();
    private static final byte[] PAUSE = new byte[]{0x02, 0x00};
    /**
     * Written directly with sendData, bypassing the free-space wait; it is sent both by execStop
     * and by the error path in readData.
     */
    private static final byte[] STOP = new byte[]{0x01, 0x00};
    private static final byte[] REBOOT = new byte[]{0x10, 0x00};
    /**
     * Sent at the start of every stream, before any command of that stream.
     */
    final static byte[] CLEAR_LINE_NUM = new byte[]{0x00, 0x04};
    /**
     * Receive buffer for the status frame, reused on every poll; it is filled only inside
     * readData, whose lock keeps two polls from interleaving in it.
     */
    private static byte[] data = new byte[30];
    static IIC stm32 = IIC.getInstance();
    static Handler uiHandler;
    private static Handler taskHandler;
    /**
     * Shared stop flag read by every send loop on every thread; each exec method clears it at its
     * start, and stop, error or end-of-task detection set it.
     */
    static volatile boolean isCancel;
    /**
     * Number of times the device's 16-bit last-line counter has wrapped, used to extend that
     * counter past 65535.
     */
    private static volatile int lastLineOverNum;
    /**
     * Previous extended line number, compared with the next raw value to detect a wrap.
     */
    private static int oldLastLineNum;
    public static volatile MachineState state;
    private static MachineManager manager;
    public static SQLiteHelper sqliteHelper;
    public static LoopQueue<Runnable> queue;
    /**
     * Command buffer shared by stream tasks; indexes 0 and 1 stay zero and each parsed command is
     * written from index 2.
     */
    static byte[] bytes = new byte[256];

    /**
     * Does nothing without the IIC instance, and sets up threads, state and the database helper
     * only when no queue and no task handler exist yet, so repeated calls are ignored.
     */
    public static void init(MachineManager manager) {
        if (stm32 == null) {
            LogUtil.e(TAG, "stm32 not found");
            return;
        }
        if (X3gExecutors.queue == null && taskHandler == null) {
            X3gExecutors.manager = manager;
            state = new MachineState();
            sqliteHelper = new SQLiteHelper(X3gExecutors.manager.context);

            HandlerThread taskThread = new HandlerThread("sendTask");
            taskThread.start();
            // Callbacks are posted to the main looper, while streaming runs on the separate
            // "sendTask" thread.
            uiHandler = new Handler(Looper.getMainLooper());
            taskHandler = new Handler(taskThread.getLooper());

            // loop runs each queued Runnable in turn and idleLoop polls the device, so status
            // keeps updating between sends.
            queue = new LoopQueue<Runnable>(5) {
                @Override
                public void loop(Runnable object) {
                    object.run();
                }

                @Override
                public void idleLoop() {
                    // 读取串口数据
                    X3gExecutors.readData();
                }
            };
            queue.startLoop();
        }
    }

    /**
     * Reads the 30-byte status frame into the shared buffer and decodes it into state. It is
     * called from the idle loop and from every send loop, one caller at a time. Any exception is
     * only printed, which can leave state partly updated.
     */
    static synchronized void readData() {
        try {
            stm32.readData(30, data);
            if (data == null) {
                return;
            }
            // 当前队列
            state.setVal(data[0] & 0xFF);
            // 切片数据队列
            state.setSlcVal(data[1] & 0xFF);
            // 标志
            state.setWorking((data[2] & 0x01) != 0);
            // Byte 2 flags: bit 0 working, bit 4 slice working, bit 1 error, and power-off is
            // reported when bit 3 is clear.
            state.setSlcWorking((data[2] & 0x10) != 0);
            state.setError((data[2] & 0x02) != 0);
            state.setPoweroff((data[2] & 0x08) == 0);
            // 电机电压使能
            state.setaEnable((data[3] & 0x01) != 0);
            state.setbEnable((data[3] & 0x02) != 0);
            state.setcEnable((data[3] & 0x04) != 0);
            state.setdEnable((data[3] & 0x08) != 0);
            state.setxEnable((data[3] & 0x10) != 0);
            state.setyEnable((data[3] & 0x20) != 0);
            state.setzEnable((data[3] & 0x40) != 0);
            // 取上次打印完成的行号
            int lastLineNum = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
            // Wrap detection: with no wraps yet, a previous value of 65533 (above 65530) followed
            // by a raw value of 2 bumps the wrap count to 1, giving 65536 + 2 = 65538.
            if (oldLastLineNum > (lastLineOverNum * 65535 + 65530) && lastLineNum < 5) {
                lastLineOverNum++;
            }
            state.setLastlinenum(lastLineOverNum * 65536 + lastLineNum);
            oldLastLineNum = state.getLastlinenum();
            // 风扇
            state.setFan(Math.round((data[6] & 0xFF) / 2.55f));
            // 灯光
            state.setLight(Math.round((data[7] & 0xFF) / 2.55f));
            // PWM值
            state.setHeater1(data[8] & 0xFF);
            state.setHeater2(data[9] & 0xFF);
            state.setHeater3(data[10] & 0xFF);
            state.setHeater4(data[11] & 0xFF);
            state.setHeater5(data[12] & 0xFF);
            // 热敏电阻值
            try {
                // Temperatures 1 and 5 are looked up in the O2C table by the configured control
                // type and the 16-bit reading, and temperature 2 keeps the raw reading; any
                // failure, such as an out-of-range index, is swallowed and leaves earlier values
                // in place.
                state.setTemper1(Constant.O2C[manager.machine.extruder_a.temper_control_type][(data[13] & 0xFF) | ((data[14] & 0xFF) << 8)]);
                state.setTemper2((data[15] & 0xFF) | ((data[16] & 0xFF) << 8));
                state.setTemper5(Constant.O2C[manager.machine.heated_bed.temper_control_type][(data[21] & 0xFF) | ((data[22] & 0xFF) << 8)]);
            } catch (Exception ignored) {
            }
            // 当前位置
            state.setxPosition((data[23] & 0xff) | (data[24] << 8));
            state.setyPosition((data[25] & 0xff) | (data[26] << 8));
            state.setzPosition((data[27] & 0xff) | (data[28] << 8));
            // With endstop polarity 0 a set bit means triggered; any other polarity inverts each
            // bit.
            if (manager.machine.axis_x.endstopPol == 0) {
                state.setxMin((data[29] & 0x01) != 0);
                state.setxMax((data[29] & 0x02) != 0);
            } else {
                state.setxMin((data[29] & 0x01) == 0);
                state.setxMax((data[29] & 0x02) == 0);
            }
            if (manager.machine.axis_y.endstopPol == 0) {
                state.setyMin((data[29] & 0x04) != 0);
                state.setyMax((data[29] & 0x08) != 0);
            } else {
                state.setyMin((data[29] & 0x04) == 0);
                state.setyMax((data[29] & 0x08) == 0);
            }
            if (manager.machine.axis_z.endstopPol == 0) {
                state.setzMin((data[29] & 0x10) != 0);
                state.setzMax((data[29] & 0x20) != 0);
            } else {
                state.setzMin((data[29] & 0x10) == 0);
                state.setzMax((data[29] & 0x20) == 0);
            }

            if (state.isError()) {
                LogUtil.e(TAG, "stm32 error");
                // Error handling runs on the main thread: it fires onError, drops the task, sets
                // isCancel so send loops exit, then sends STOP.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state.getTask() != null && state.getTask().getTaskCallback() != null) {
                            state.getTask().getTaskCallback().onError();
                        }
                        state.setTask(null);
                        isCancel = true;
                        stm32.sendData(STOP);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the startup command stream: the Gpx init bytes, then G130 with each axis's configured
     * driving voltage and G92 zeroing all seven axes, converted with a fresh X3gStatus.
     */
    public static void execInitBytes() {
        if (taskHandler == null) {
            LogUtil.e(TAG, "X3gExecutors not init");
            return;
        }
        byte[] initBytes = Gpx.getInitX3g();
        byte[] gpxBytes = Gpx.gpxConverPieceGcode("G130 X" + manager.machine.axis_x.driving_voltage
                + " Y" + manager.machine.axis_y.driving_voltage
                + " Z" + manager.machine.axis_z.driving_voltage
                + " A" + manager.machine.extruder_a.driving_voltage
                + " B" + manager.machine.extruder_b.driving_voltage
                + " C" + manager.machine.axis_c.driving_voltage
                + " D" + manager.machine.axis_d.driving_voltage + "\nG92 X0 Y0 Z0 A0 B0 C0 D0", new X3gStatus(0, 0));
        // Copies the init bytes first and the converted G-code after them into one array.
        byte[] datas = new byte[initBytes.length + gpxBytes.length];
        System.arraycopy(initBytes, 0, datas, 0, initBytes.length);
        System.arraycopy(gpxBytes, 0, datas, initBytes.length, gpxBytes.length);
        // Passes no task, so no callbacks fire and the sent counter is untouched.
        execStream(null, new ByteArrayInputStream(datas));
    }

    /**
     * Queues a single send of the task's whole content to the slice queue; with blocked set, the
     * same queued runnable then keeps polling until slice work ends and fires onFinished.
     */
    public static void execSlc(final BytesTask task, final boolean blocked) {
        if (taskHandler == null) {
            LogUtil.e(TAG, "X3gExecutors not init");
            return;
        }
        queue.add(new Runnable() {
            @Override
            public void run() {
                try {
                    isCancel = false;
                    state.setTask(task);
                    // onStart fires only when nothing has been sent yet, so a task carrying a sent
                    // count does not restart its callbacks.
                    if (task != null && task.getSend() == 0 && task.getTaskCallback() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                task.getTaskCallback().onStart();
                            }
                        });
                    }
                    while (!isCancel && !state.isError()) {
                        // 查询当前队列空位
                        readData();
                        // Polls repeatedly until the slice queue reports at least one free slot.
                        if (state.getSlcVal() < 1) {
                            continue;
                        }
                        if (isCancel || state.isError()) {
                            break;
                        }
                        // Task must not be null here.
                        byte[] datas = task.getContent();
                        // The content is sent once and counted by its full length, then the wait
                        // loop ends.
                        stm32.sendData(datas);
                        if (state.getTask() != null) {
                            state.getTask().setSend(state.getTask().getSend() + datas.length);
                        }
                        break;
                    }
                    // Holds the queue until the device clears its slice-working flag; setting
                    // isCancel ends the loop on the next check.
                    while (blocked && !isCancel) {
                        X3gExecutors.readData();
                        if (!state.isSlcWorking()) {
                            isCancel = true;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (state.getTask() != null && state.getTask().getTaskCallback() != null) {
                                        state.getTask().getTaskCallback().onFinished();
                                    }
                                    state.setTask(null);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the stream to the task thread; when init has not run, the stream is closed and nothing
     * is sent.
     */
    public static void execStream(final MachineTask<?> task, final InputStream is) {
        if (taskHandler == null) {
            LogUtil.e(TAG, "X3gExecutors not init");
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Runs on the task thread, but each command goes through execBlockedBytes. That method
        // hands the send to the queue thread and waits, so device writes stay on one thread. The
        // status poll below shares readData's lock with the queue thread's polls.
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    isCancel = false;
                    LogUtil.d(TAG, "task start");
                    // 恢复打印后先清除PC_linenum再发送数据
                    stm32.sendData(CLEAR_LINE_NUM);
                    state.setTask(task);
                    if (task != null && task.getSend() == 0 && task.getTaskCallback() != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                task.getTaskCallback().onStart();
                            }
                        });
                    }

                    int commandLength = -1;
                    // Indexes 0 and 1 of the shared buffer are zeroed because each command is sent
                    // with these two leading bytes.
                    bytes[1] = bytes[0] = 0;
                    while (!isCancel) {
                        // readCommand fills the buffer from index 2 and returns the command
                        // length, or -1 when no command is read; the send covers length + 2 bytes.
                        if ((commandLength = X3gParser.readCommand(is, bytes, 2)) != -1) {
                            execBlockedBytes(bytes, 0, commandLength + 2);
                            continue;
                        }
                        // With no command left, the loop polls until the device reports it is no
                        // longer working, and only then does the task count as finished.
                        X3gExecutors.readData();
                        if (!state.isWorking()) {
                            isCancel = true;
                            if (task != null && task.getTaskCallback() != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.getTaskCallback().onFinished();
                                        // The task is cleared only when a callback exists, so a
                                        // callback-less task stays set in state.
                                        state.setTask(null);
                                    }
                                });
                            }
                        }
                    }
                    LogUtil.d(TAG, "task end");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closes the stream on every exit path, including cancel and exceptions.
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Converts G-code to X3G through ConvertUtils and queues the result; the failure and progress
     * callbacks are empty, so a failed conversion sends nothing and reports nothing.
     */
    public static void execGcode(String gcode) {
        if (queue == null) {
            LogUtil.e(TAG, "X3gExecutors not init");
            return;
        }
        // Cleared before conversion, so a stop issued after this line still ends the queued send.
        isCancel = false;
        ConvertUtils.gcodeToX3g(gcode, new ConvertUtils.Callback<byte[]>() {
            @Override
            public void onPreConvert() {
            }

            @Override
            public void onConvertSuccess(final byte[] result, X3gStatus x3gStatus) {
                queue.add(new Runnable() {
                    @Override
                    public void run() {
                        ByteArrayInputStream bis = new ByteArrayInputStream(result);
                        int commandLength = -1;
                        // Its own buffer, as a stream on the task thread reads into the shared one.
                        byte[] bytes = new byte[256];
                        bytes[1] = bytes[0] = 0;
                        while (!isCancel && !state.isError()
                                && (commandLength = X3gParser.readCommand(bis, bytes, 2)) != -1) {
                            while (!isCancel && !state.isError()) {
                                // 查询当前队列空位
                                readData();
                                // Sends when the device's free queue count is at least the command
                                // length, then prints the command bytes after the two-byte prefix.
                                if (state.getVal() >= commandLength) {
                                    stm32.sendData(bytes, 0, commandLength + 2);
                                    printHexString(bytes, 2, commandLength);
                                    break;
                                }
                            }
                        }
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onConvertProgress(String msg, int progress) {
            }

            @Override
            public void onConvertFailed(String msg) {
            }
        });
    }

    /**
     * Queues one send and blocks the caller on a semaphore until the queue has run it; the release
     * happens after the send and also when cancel or error ends the wait, so the caller never
     * stays blocked for those reasons.
     */
    public static void execBlockedBytes(final byte[] bytes, final int offset, final int length) {
        if (queue == null) {
            LogUtil.e(TAG, "X3gExecutors not init");
            return;
        }
        final Semaphore semaphore = new Semaphore(0);
        queue.add(new Runnable() {
            @Override
            public void run() {
                while (!isCancel && !state.isError()) {
                    // 查询当前队列空位
                    readData();
                    // Free space is compared with the full length, prefix included.
                    if (state.getVal() < length) {
                        continue;
                    }
                    if (isCancel || state.isError()) {
                        break;
                    }

                    stm32.sendData(bytes, 0, length);
                    printHexString(bytes, 2, length - 2);

                    // After sending, some commands are mirrored into state: bytes[2] is the
                    // command code and the arguments follow it.
                    if (bytes.length >= 3 && (bytes[2] & 0xff) == X3gParser.HOST_CMD_SET_POT_VALUE) {
                        state.addTargetVoltage(bytes[3] & 0xff, bytes[4] & 0xff);
                    }
                    // For a tool command whose sub-code byte is 0x03, bytes[3] is the tool index
                    // and bytes 6 and 7 hold the target temperature, little-endian.
                    if (bytes.length >= 5 && (bytes[2] & 0xff) == X3gParser.HOST_CMD_TOOL_COMMAND && (bytes[4] & 0xff) == 0x03) {
                        state.addTargetTemper(bytes[3] & 0xff, (bytes[6] & 0xff) | ((bytes[7] & 0xff) << 8));
                        LogUtil.e(TAG, "target " + (bytes[3] & 0xff) + " temper = " + state.getTargetTemper(bytes[3] & 0xff));
                    }
                    if (bytes.length >= 3 && (bytes[2] & 0xff) == X3gParser.HOST_CMD_CHANGE_SPEED_FACTOR) {
                        // Speed factor is little-endian from bytes 3 and 4.
                        state.setSpeedFactor((bytes[3] & 0xff) | ((bytes[4] & 0xff) << 8));
                        LogUtil.e(TAG, "speed factor = " + state.getSpeedFactor());
                    }
                    if (state.getTask() != null) {
                        // The sent counter excludes the two prefix bytes.
                        state.getTask().setSend(state.getTask().getSend() + length - 2);
                    }
                    break;
                }
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires init to have run, since it uses state, the database helper and the UI handler; it
     * deletes the stored task, stops every loop through isCancel, sends STOP and reports onCancel
     * on the main thread.
     */
    public static void execStop() {
        if (stm32 != null) {
            state.setPausing(false);
            sqliteHelper.deleteTask();
            isCancel = true;
            stm32.sendData(STOP);
            LogUtil.d(TAG, "stm32 stop");
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (state.getTask() != null && state.getTask().getTaskCallback() != null) {
                        state.getTask().getTaskCallback().onCancel();
                    }
                    state.setTask(null);
                }
            });
        }
    }

    /**
     * Restarts streaming for the current task from a fresh FileInputStream on its content, which
     * must be a File; a missing file is only printed, and because the sent count is nonzero,
     * onStart does not fire again.
     */
    public static void execResume() {
        try {
            state.setPausing(false);
            if (state.getTask() != null) {
                execStream(state.getTask(), new FileInputStream((File) state.getTask().getContent()));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends REBOOT directly, with no queue wait or state change.
     */
    public static void execReboot() {
        if (stm32 != null) {
            stm32.sendData(REBOOT);
            LogUtil.d(TAG, "stm32 reboot");
        }
    }

    /**
     * Logs each byte as two lowercase hex digits followed by a space, for example 0x0A and 0xFF
     * become "0a ff ".
     */
    public static void printHexString(byte[] b, int offset, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            String hex = Integer.toHexString(b[i + offset] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            buffer.append(hex + " ");
        }
        LogUtil.d(TAG, buffer.toString());
    }

    /**
     * Window of the most recent ADC samples, capped at 16.
     */
    private static LinkedList<Integer> adcList = new LinkedList<>();

    /**
     * Appends the sample, drops the oldest past 16, and returns the window average using integer
     * division.
     */
    private static int filterAdc(int adc) {
        int sum = 0;
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;
        int size = adcList.size();
        adcList.add(size, adc);
        if (adcList.size() > 16) {
            adcList.removeFirst();
        }
        size = adcList.size();

        for (Integer i : adcList) {
            sum += i;
            min = Math.min(min, i);
            max = Math.max(max, i);
        }

        // With three or more samples the lowest and highest are dropped first, for example 10, 12
        // and 50 give (72 - 10 - 50) / 1 = 12; with one or two it is a plain average.
        if (size > 2) {
            sum = sum - min - max;
            sum = sum / (size - 2);
        } else {
            sum = sum / size;
        }
        return sum;
    }

    /**
     * Lets the task thread finish its pending messages before its looper quits, then nulls the
     * handler so the exec methods that check it log and return; the queue is told to stop looping.
     */
    public static void destory() {
        if (taskHandler != null) {
            taskHandler.getLooper().quitSafely();
            taskHandler = null;
        }
        if (queue != null) {
            queue.cancelLoop();
        }
    }
}
