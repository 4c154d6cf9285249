/*
 * Walks through the library as a caller would. It describes the printer in a Machine, registers it
 * with MachineManager, jogs and heats through MachineController, converts three lines of G-code to
 * an X3G temp file and streams it with X3gExecutors. It then makes the board report a new status,
 * reads the decoded MachineState and stops. Output goes to standard out, including the library's
 * log through ShadowLog.
 */
package cn.evbelor.library.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.evbelor.api.Axis;
import cn.evbelor.api.Extruder;
import cn.evbelor.api.HeatedBed;
import cn.evbelor.api.Machine;
import cn.evbelor.api.X3gStatus;
import cn.evbelor.library.bean.MachineState;
import cn.evbelor.library.bean.MachineTask;
import cn.evbelor.library.bean.TaskCallback;

/**
 * The library's start: the caller's part, run under Robolectric against the board stand-in.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // the board stand-in stubs/stm32.py, with stm32.device pointing at it
        Board.start();
        // the library's log (each command it sends is logged in hex)
        ShadowLog.stream = System.out;

        Machine machine = new Machine();
        machine.axis_x = new Axis();
        machine.axis_y = new Axis();
        machine.axis_z = new Axis();
        machine.axis_c = new Axis();
        machine.axis_d = new Axis();
        // Every axis gets the same 80 steps/mm, 200 mm length and voltage 100; the extruder
        // voltages keep the Extruder defaults.
        for (Axis axis : new Axis[]{machine.axis_x, machine.axis_y, machine.axis_z, machine.axis_c, machine.axis_d}) {
            axis.steps_per_mm = 80;
            axis.length = 200;
            axis.driving_voltage = 100;
        }
        machine.extruder_a = new Extruder();
        machine.extruder_b = new Extruder();
        machine.extruder_a.steps_per_mm = machine.extruder_b.steps_per_mm = 96;
        machine.heated_bed = new HeatedBed();
        machine.printTemperature = 210;
        machine.timeout = 60;

        // The machine is set before MachineController is used, since the controller's jobs read it
        // from MachineManager.
        Context context = RuntimeEnvironment.getApplication();
        MachineManager.getInstance(context).machine = machine;
        MachineController controller = MachineController.getInstance(context);

        System.out.println("== jog X left 100 mm");
        controller.xLeft();
        // The pauses only space out the printed output; nothing here waits for the jog or the
        // heating to finish.
        Thread.sleep(200);
        System.out.println("== heat extruder A to " + machine.printTemperature);
        controller.heatExtruderA();
        Thread.sleep(200);

        System.out.println("== stream an X3G file converted from G-code");
        final File file = File.createTempFile("example", ".x3g");
        // G92 declares the current spot as 0, 0, 0; two G1 moves then go to 10, 10 at 1200 mm/min
        // (20 mm/s) and back. The conversion runs on this thread, so the file is written before
        // streaming starts.
        ConvertUtils.gcodeToX3g("G92 X0 Y0 Z0\nG1 X10 Y10 F1200\nG1 X0 Y0\n", new ConvertUtils.Callback<byte[]>() {
            public void onPreConvert() {
            }

            public void onConvertSuccess(byte[] result, X3gStatus x3gStatus) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println(x3gStatus.lines + " lines converted to " + result.length + " bytes of X3G");
            }

            public void onConvertProgress(String msg, int progress) {
            }

            public void onConvertFailed(String msg) {
                System.out.println("conversion failed: " + msg);
            }
        });
        final MachineTask<File> task = new MachineTask<>();
        task.setContent(file);
        // A StringBuilder serves as the flag because the lambda below can only capture effectively
        // final variables; onFinished runs on the main thread that Board.await pumps.
        final StringBuilder finished = new StringBuilder();
        task.setTaskCallback(new TaskCallback() {
            public void onStart() {
                System.out.println("task started");
            }

            public void onFinished() {
                System.out.println("task finished, " + task.getSend() + " bytes sent");
                finished.append(true);
            }

            public void onError() {
                System.out.println("task error");
            }

            public void onCancel() {
                System.out.println("task cancelled");
            }
        });
        X3gExecutors.execStream(task, new FileInputStream(file));
        // the task's callbacks are posted to the main thread: run them
        Board.await(() -> finished.length() > 0);

        System.out.println("== board status");
        // the stand-in now reports 745 ohms on extruder A's sensor and the X minimum endstop hit
        Board.status(255, 255, 0x08, 0x7f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 745 & 0xff, 745 >> 8,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01);
        Thread.sleep(200);
        MachineState state = X3gExecutors.state;
        System.out.println("extruder A " + state.getTemper1() + " C, X min endstop " + state.isxMin() + ", X max endstop " + state.isxMax()
                + ", working " + state.isWorking());

        System.out.println("== stop");
        controller.stop();
        // Restores the default status so later tests start from it.
        Board.status();
        Thread.sleep(200);
    }
}
