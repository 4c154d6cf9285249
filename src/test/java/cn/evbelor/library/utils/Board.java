/*
 * Test-side link to the stubs/stm32.py board. start launches it once per JVM and points IIC at the
 * link file it creates, status swaps the frame it reports, and frames parses the log of bytes it
 * received. await pumps the main looper so the callbacks the library posts there run. Tests take
 * LOG's length before an action and parse only what follows.
 */
package cn.evbelor.library.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.evbelor.api.Axis;
import cn.evbelor.api.Extruder;
import cn.evbelor.api.HeatedBed;
import cn.evbelor.api.Machine;
import cn.evbelor.library.bean.TaskCallback;

/**
 * The tests' side of the board stand-in stubs/stm32.py, started once for the whole run.
 */
final class Board {
    /**
     * LINK is the device node the script creates, LOG receives what the library writes, and
     * STATUS, while present, replaces the default reported frame.
     */
    static final File LINK = new File("target/stm32");
    static final File LOG = new File("target/stm32.log");
    static final File STATUS = new File("target/stm32.status");

    /**
     * Starts the board and points stm32.device at it, before X3gExecutors is first used.
     */
    static synchronized void start() throws Exception {
        // The property doubles as a started flag, so every test class after the first reuses the
        // running board.
        if (System.getProperty("stm32.device") != null) {
            return;
        }
        // Stale files from an earlier run are removed, so the wait below ends only once this run's
        // script has created the link.
        LINK.delete();
        LOG.delete();
        STATUS.delete();
        new ProcessBuilder("python3", "stubs/stm32.py", LINK.getPath(), LOG.getPath(), STATUS.getPath())
                .inheritIO().start();
        // No timeout: if the script never creates the link, this waits forever.
        while (!LINK.exists()) {
            Thread.sleep(10);
        }
        // Must precede the first IIC.getInstance, which reads the property once and keeps the
        // opened device.
        System.setProperty("stm32.device", LINK.getAbsolutePath());
    }

    /**
     * Starts the board and sets a new machine() on MachineManager, as the library's caller does.
     */
    static Machine connect() throws Exception {
        start();
        Machine machine = machine();
        // The MachineManager singleton survives between tests, so each connect replaces its
        // machine with fresh values.
        MachineManager.getInstance(RuntimeEnvironment.getApplication()).machine = machine;
        return machine;
    }

    /**
     * A task callback that appends each event's name and a space to events.
     */
    static TaskCallback record(final StringBuilder events) {
        return new TaskCallback() {
            public void onStart() { events.append("start "); }
            public void onFinished() { events.append("finished "); }
            public void onError() { events.append("error "); }
            public void onCancel() { events.append("cancel "); }
        };
    }

    /**
     * A machine with all its axes and extruders; each axis has its own steps_per_mm and voltage.
     */
    static Machine machine() {
        Machine machine = new Machine();
        // Voltages and step rates differ per axis, so a frame's values show which axis it came
        // from: X 11, Y 12, Z 13, A 14, B 15, C 16, D 17.
        machine.axis_x = axis(80, 200, 11);
        machine.axis_y = axis(81, 150, 12);
        machine.axis_z = axis(400, 180, 13);
        machine.axis_c = axis(50, 100, 16);
        machine.axis_d = axis(51, 100, 17);
        machine.extruder_a = extruder(96, 14);
        machine.extruder_b = extruder(97, 15);
        machine.heated_bed = new HeatedBed();
        machine.printTemperature = 210;
        machine.timeout = 60;
        return machine;
    }

    private static Axis axis(double stepsPerMm, double length, int voltage) {
        Axis axis = new Axis();
        axis.steps_per_mm = stepsPerMm;
        axis.length = length;
        axis.driving_voltage = voltage;
        return axis;
    }

    private static Extruder extruder(double stepsPerMm, int voltage) {
        Extruder extruder = new Extruder();
        extruder.steps_per_mm = stepsPerMm;
        extruder.driving_voltage = voltage;
        return extruder;
    }

    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The cast keeps the low 8 bits, so 210 becomes the signed byte -46 that the log
            // holds.
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    /**
     * Sets the 30-byte status frame the board reports; no values restores the default one.
     */
    static void status(int... frame) throws Exception {
        if (frame.length == 0) {
            STATUS.delete();
            return;
        }
        // copyOf pads with zeros to 30 bytes: status(255, 255, 0x09) writes those three and then
        // 27 zeros.
        byte[] bytes = Arrays.copyOf(frame(frame), 30);
        File next = new File("target/stm32.status.next");
        Files.write(next.toPath(), bytes);
        // Written to a side file and then moved atomically, so the script never reads a
        // half-written frame.
        Files.move(next.toPath(), STATUS.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * The frames the board received after offset of its log: a control frame as its 2 bytes, a
     * command with its 2 header bytes.
     */
    static List<byte[]> frames(long offset) throws Exception {
        byte[] log = Files.readAllBytes(LOG.toPath());
        ByteArrayInputStream in = new ByteArrayInputStream(log, (int) offset, log.length - (int) offset);
        List<byte[]> frames = new ArrayList<>();
        byte[] frame = new byte[256];
        // A trailing lone byte is dropped; a 0, 0 header marks a command whose body
        // X3gParser.readCommand reads after it, and any other pair is a 2-byte control frame such
        // as (1, 0).
        while (in.read(frame, 0, 2) == 2) {
            int length = frame[0] == 0 && frame[1] == 0 ? X3gParser.readCommand(in, frame, 2) : 0;
            frames.add(Arrays.copyOf(frame, length + 2));
        }
        return frames;
    }

    static List<byte[]> awaitFrames(long offset, int count) throws Exception {
        await(() -> {
            try {
                // Exceptions while the log is half-written count as not yet.
                return frames(offset).size() >= count;
            } catch (Exception e) {
                return false;
            }
        });
        // the last frame may still be on its way
        Thread.sleep(50);
        // Returns every frame after offset, which may be more than count.
        return frames(offset);
    }

    /**
     * Runs what the library posted to the main thread until the condition holds, for at most ten
     * seconds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Running the looper here is what lets posted TaskCallback calls happen while the test
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks once more, so a condition met just at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
