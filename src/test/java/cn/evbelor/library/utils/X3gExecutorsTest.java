/*
 * Drives X3gExecutors against Board: tests push status frames with Board.status, wait on
 * MachineState or callback events, and read what the executor wrote from Board.LOG past the length
 * noted in setUp. The executor keeps one static MachineState, so whatever a test leaves there is
 * seen by the next. tearDown's empty status returns the board to idle, and name order puts the
 * test that destroys the executor last.
 */
package cn.evbelor.library.utils;

import static cn.evbelor.library.utils.Board.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.evbelor.api.Gpx;
import cn.evbelor.api.Machine;
import cn.evbelor.library.bean.BytesTask;
import cn.evbelor.library.bean.MachineState;
import cn.evbelor.library.bean.MachineTask;
import cn.evbelor.library.bean.TaskCallback;

/**
 * X3gExecutors' own jobs, driving the board stand-in through its status and reading its log.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class X3gExecutorsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StringBuilder events = new StringBuilder();
    /**
     * Board.record appends each callback event name and a space, so assertions compare whole
     * strings such as "start finished ".
     */
    private final TaskCallback callback = Board.record(events);
    private Machine machine;
    /**
     * Board.LOG length at setUp; awaitFrames and the byte checks start from here, so bytes written
     * by earlier tests are skipped.
     */
    private long log;

    @Before
    public void setUp() throws Exception {
        machine = Board.connect();
        log = Board.LOG.length();
    }

    @After
    public void tearDown() throws Exception {
        // The empty status is the idle report (see assertFinishedOnlyOnceIdle), so a test that
        // leaves the board working doesn't carry that into the next one.
        Board.status();
    }

    private static MachineState state() {
        // Read straight from the executor's static field, which outlives each test.
        return X3gExecutors.state;
    }

    /**
     * The task has started and finishes only once the board reports it is idle again.
     */
    private void assertFinishedOnlyOnceIdle() throws Exception {
        // Long enough for an early finished event to show up; until the idle status arrives, only
        // "start " may be recorded.
        Thread.sleep(100);
        assertEquals("start ", events.toString());
        Board.status();
        Board.await(() -> events.toString().equals("start finished "));
    }

    @Test
    public void boardStatusIsDecoded() throws Exception {
        machine.axis_y.endstopPol = 1;
        // Two-byte values go low byte first: 0xfd, 0xff is 65533, 7, 1 is 263, 0xfe, 0xff is -2 as
        // a signed value, and 300 goes as 44, 1. 0x55 sets every other bit, giving A, C, X and Z
        // on and B, D and Y off.
        Board.status(10, 3, 0x11, 0x55, 0xfd, 0xff, 255, 128, 1, 2, 3, 4, 5,
                745 & 0xff, 745 >> 8, 7, 1, 0, 0, 0, 0, 20000 & 0xff, 20000 >> 8,
                0xfe, 0xff, 300 & 0xff, 300 >> 8, 0, 0, 0x09);
        Board.await(() -> state().getVal() == 10);
        // the rest of that frame is decoded after its queue value
        Thread.sleep(20);
        assertEquals(3, state().getSlcVal());
        assertTrue(state().isWorking() && state().isSlcWorking() && !state().isError());
        assertTrue(state().isPoweroff());
        assertTrue(state().isaEnable() && state().iscEnable() && state().isxEnable() && state().iszEnable());
        assertFalse(state().isbEnable() || state().isdEnable() || state().isyEnable());
        assertEquals(65533, state().getLastlinenum());
        assertEquals(100, state().getFan());
        assertEquals(50, state().getLight());
        assertEquals(5, state().getHeater5());
        assertEquals(200, state().getTemper1());
        assertEquals(263, state().getTemper2());
        assertEquals(66, state().getTemper5());
        assertEquals(-2, state().getxPosition());
        assertEquals(300, state().getyPosition());
        // X by polarity 0; Y inverted by polarity 1; Z by polarity 0
        assertTrue(state().isxMin() && !state().isxMax());
        assertTrue(state().isyMin() && !state().isyMax());
        assertTrue(!state().iszMin() && !state().iszMax());

        // the line number wraps past 16 bits
        Board.status(10, 3, 0x08, 0, 2, 0);
        Board.await(() -> state().getLastlinenum() == 65538);
        assertFalse(state().isPoweroff());

        // an error is reported to the current task, which is cleared, and STOP is sent
        BytesTask task = new BytesTask();
        task.setTaskCallback(callback);
        // Set straight on the shared state so the error report has a task to call back and clear.
        state().setTask(task);
        Board.status(255, 255, 0x0a);
        Board.await(() -> events.toString().equals("error "));
        assertTrue(state().getTask() == null);
        // The idle status ends the error state; STOP is logged without the two leading zero bytes
        // that queued commands carry.
        Board.status();
        Board.await(() -> !state().isError());
        assertArrayEquals(frame(1, 0), Board.awaitFrames(log, 1).get(0));
    }

    @Test
    public void initBytesSendConfigVoltagesAndZero() throws Exception {
        // Registers the machine whose steps per mm the config frame below carries.
        Gpx.gpxInit(machine);
        X3gExecutors.execInitBytes();
        List<byte[]> frames = Board.awaitFrames(log, 10);
        assertArrayEquals(X3gExecutors.CLEAR_LINE_NUM, frames.get(0));
        // Queued frames carry two leading bytes, so byte 2 is the opcode (28, config), then 0 and
        // the payload length 28. The seven floats start at 5; the first and seventh are 80 and 51.
        ByteBuffer config = ByteBuffer.wrap(frames.get(1)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(28, config.get(2));
        assertEquals(80f, config.getFloat(5), 0);
        assertEquals(51f, config.getFloat(5 + 4 * 6), 0);
        int[] voltages = {11, 12, 13, 14, 15, 16, 17};
        for (int axis = 0; axis < 7; axis++) {
            // One 145 frame per axis: the axis index, then that axis's value, 11 to 17 for the
            // connected machine.
            assertArrayEquals(frame(0, 0, 145, axis, voltages[axis]), frames.get(2 + axis));
        }
        // Opcode 140 with 28 zero bytes: seven 32-bit positions, all 0.
        assertEquals(140, frames.get(9)[2] & 0xff);
        assertArrayEquals(new byte[28], Arrays.copyOfRange(frames.get(9), 3, 31));
    }

    @Test
    public void manualGcodeDuringAStreamSendsItsOwnCommand() throws Exception {
        // no free queue space, so the G-code's command waits while the stream reads its own
        Board.status(0, 255, 0x09);
        Board.await(() -> state().getVal() == 0);
        X3gExecutors.execGcode("M104 S200 T0");
        Thread.sleep(100);
        ByteArrayInputStream stream = new ByteArrayInputStream(frame(134, 1));
        // The stream's 134 command is read while the manual command is still waiting for space.
        X3gExecutors.execStream(null, stream);
        Board.await(() -> stream.available() == 0);
        // The empty status frees the queue; the manual command goes out first even though the
        // stream's command was read meanwhile.
        Board.status();
        List<byte[]> frames = Board.awaitFrames(log, 3);
        assertArrayEquals(X3gExecutors.CLEAR_LINE_NUM, frames.get(0));
        // M104 S200 T0 becomes tool command 136: tool 0, sub-command 3, payload length 2, then 200
        // as a little-endian short (200, 0).
        assertArrayEquals(frame(0, 0, 136, 0, 3, 2, 200, 0), frames.get(1));
        assertArrayEquals(frame(0, 0, 134, 1), frames.get(2));
    }

    @Test
    public void printStreamSendsInOrderAndMirrorsTargets() throws Exception {
        BytesTask task = new BytesTask();
        task.setTaskCallback(callback);
        // Three commands, 3 + 6 + 3 = 12 bytes: pot value 30 for axis 2, temperature 220 for tool
        // 1, and 165 with 0x40, 0x01.
        byte[] x3g = frame(145, 2, 30, 136, 1, 3, 2, 220, 0, 165, 0x40, 0x01);
        Board.status(255, 255, 0x09);
        Board.await(() -> state().isWorking());
        X3gExecutors.execStream(task, new ByteArrayInputStream(x3g));
        List<byte[]> frames = Board.awaitFrames(log, 4);
        assertArrayEquals(X3gExecutors.CLEAR_LINE_NUM, frames.get(0));
        assertArrayEquals(frame(0, 0, 145, 2, 30), frames.get(1));
        assertArrayEquals(frame(0, 0, 136, 1, 3, 2, 220, 0), frames.get(2));
        assertArrayEquals(frame(0, 0, 165, 0x40, 0x01), frames.get(3));
        Board.await(() -> events.length() > 0);
        // Send counts stream bytes, so all 12 were sent.
        assertEquals(12, task.getSend());
        assertEquals(30, state().getTargetVoltage(2));
        assertEquals(220, state().getTargetTemper(1));
        // 0x40, 0x01 read low byte first is 0x0140 = 320; the targets are copied into MachineState
        // as the commands pass.
        assertEquals(320, state().getSpeedFactor());

        assertFinishedOnlyOnceIdle();
    }

    @Test
    public void resumeStreamsTheTaskFileAgainWithoutStart() throws Exception {
        File file = folder.newFile("print.x3g");
        Files.write(file.toPath(), frame(134, 1, 137, 0x81));
        MachineTask<File> task = new MachineTask<>();
        task.setContent(file);
        // Send is already 2, yet resume reads the file from its start. Both commands are logged
        // and send ends at 2 + 4 = 6, so the count is added to rather than reset.
        task.setSend(2);
        task.setTaskCallback(callback);
        state().setTask(task);
        X3gExecutors.execResume();
        List<byte[]> frames = Board.awaitFrames(log, 3);
        assertArrayEquals(X3gExecutors.CLEAR_LINE_NUM, frames.get(0));
        assertArrayEquals(frame(0, 0, 134, 1), frames.get(1));
        assertArrayEquals(frame(0, 0, 137, 0x81), frames.get(2));
        // Only finished is reported: resume gives no start event.
        Board.await(() -> events.toString().equals("finished "));
        assertEquals(6, task.getSend());
    }

    @Test
    public void sliceDataWaitsForASlotAndFinishesWhenTheBoardIsDone() throws Exception {
        BytesTask task = new BytesTask(frame(7, 8, 9));
        task.setTaskCallback(callback);
        // With slcVal 0 there is no slot, so the slice bytes must not be written yet.
        Board.status(255, 0, 0x18);
        Board.await(() -> state().getSlcVal() == 0);
        X3gExecutors.execSlc(task, true);
        Board.await(() -> events.length() > 0);
        Thread.sleep(100);
        // Nothing has been logged since setUp, even after the start event.
        assertEquals(log, Board.LOG.length());

        Board.status(255, 1, 0x18);
        // Slice data is logged as the raw three bytes, without the two leading bytes that queued
        // commands get.
        Board.await(() -> Board.LOG.length() == log + 3);
        assertArrayEquals(frame(7, 8, 9), Arrays.copyOfRange(Files.readAllBytes(Board.LOG.toPath()), (int) log, (int) log + 3));
        assertEquals(3, task.getSend());
        assertFinishedOnlyOnceIdle();
    }

    /**
     * Runs last (name order): after it nothing has a queue.
     */
    @Test
    public void zRebootThenDestory() throws Exception {
        X3gExecutors.execReboot();
        assertArrayEquals(frame(0x10, 0), Board.awaitFrames(log, 1).get(0));

        X3gExecutors.destory();
        // Clears earlier entries so the not-init message is the first under TAG.
        ShadowLog.clear();
        // After destory, exec calls are refused and only logged.
        X3gExecutors.execStream(null, new ByteArrayInputStream(new byte[0]));
        assertEquals("X3gExecutors not init", ShadowLog.getLogsForTag(X3gExecutors.TAG).get(0).msg);
    }
}
