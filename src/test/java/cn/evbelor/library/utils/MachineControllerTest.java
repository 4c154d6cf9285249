/*
 * Each test performs one controller job, then parses the frames the board logged since setUp and
 * checks their command bytes and values against the Board.machine settings. A command frame has a
 * 2-byte header, the command byte at index 2, then its arguments. Step counts are steps/mm times
 * millimetres, e.g. a 100 mm X jog at 80 steps/mm is -8000.
 */
package cn.evbelor.library.utils;

import static cn.evbelor.library.utils.Board.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evbelor.library.bean.BytesTask;
import cn.evbelor.library.sqlite.SQLiteHelper;

/**
 * MachineController's jobs as the library's caller uses them, checked by the X3G frames that
 * reach the board.
 */
@RunWith(RobolectricTestRunner.class)
public class MachineControllerTest {
    private MachineController controller;
    private long log;

    @Before
    public void setUp() throws Exception {
        Board.connect();
        controller = MachineController.getInstance(RuntimeEnvironment.getApplication());
        // Only frames logged after this offset belong to the test.
        log = Board.LOG.length();
    }

    @After
    public void tearDown() throws Exception {
        // Restores the default status so the busy frame of the stop test cannot leak into the next
        // test.
        Board.status();
    }

    /**
     * The step count of axis (X=0 .. D=6) in a 155 or 140 frame.
     */
    static int steps(byte[] frame, int axis) {
        // Axis values start at byte 3, four bytes each, little-endian: axis 5 (C) reads bytes 23
        // to 26.
        return ByteBuffer.wrap(frame, 3 + 4 * axis, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Test
    public void jogSetsVoltagesAndMoves() throws Exception {
        controller.xLeft();
        // xLeft first sends one 145 frame for each of axes 0 to 4, carrying that axis's index and
        // its voltage 11 to 15, then one 155 move.
        List<byte[]> frames = Board.awaitFrames(log, 6);
        assertEquals(6, frames.size());
        for (int axis = 0; axis < 5; axis++) {
            assertArrayEquals(frame(0, 0, 145, axis, 11 + axis), frames.get(axis));
        }
        assertEquals(155, frames.get(5)[2] & 0xff);
        // X moves -100 mm: -100 * 80 steps/mm = -8000.
        assertEquals(-100 * 80, steps(frames.get(5), 0));

        log = Board.LOG.length();
        // cUp sets only the C and D voltages, then a 140 frame puts C at 0 before the move of -100
        // * 50 = -5000 steps, which leaves D at 0.
        controller.cUp();
        frames = Board.awaitFrames(log, 4);
        assertArrayEquals(frame(0, 0, 145, 5, 16), frames.get(0));
        assertArrayEquals(frame(0, 0, 145, 6, 17), frames.get(1));
        assertEquals(140, frames.get(2)[2] & 0xff);
        assertEquals(0, steps(frames.get(2), 5));
        assertEquals(-100 * 50, steps(frames.get(3), 5));
        assertEquals(0, steps(frames.get(3), 6));
    }

    @Test
    public void heatExtruderSetsTargetThenWaits() throws Exception {
        controller.heatExtruderB();
        List<byte[]> frames = Board.awaitFrames(log, 3);
        assertArrayEquals(frame(0, 0, 145, 4, 15), frames.get(0));
        // Tool 1 gets target 210, the printTemperature, as two little-endian bytes; its 145 frame
        // before uses axis 4 with extruder B's voltage 15.
        assertArrayEquals(frame(0, 0, 136, 1, 3, 2, 210, 0), frames.get(1));
        assertArrayEquals(frame(0, 0, 135, 1, 100, 0, 60, 0), frames.get(2));
    }

    @Test
    public void inFilamentHeatsThenFeedsFromZero() throws Exception {
        controller.inFilament();
        List<byte[]> frames = Board.awaitFrames(log, 9);
        // Frame 5 sets tool 0 to 210; frame 7 resets A (axis 3) to 0 and frame 8 feeds 6000 mm:
        // 6000 * 96 = 576000 steps.
        assertArrayEquals(frame(0, 0, 136, 0, 3, 2, 210, 0), frames.get(5));
        assertEquals(135, frames.get(6)[2] & 0xff);
        assertEquals(0, steps(frames.get(7), 3));
        assertEquals(6000 * 96, steps(frames.get(8), 3));
    }

    @Test
    public void levelBedHomesCentresAndGoesToCorner() throws Exception {
        controller.startAdjustHorizon();
        controller.rightUp();
        List<byte[]> frames = Board.awaitFrames(log, 13);
        // homing X, Y, then Z to their minimum ends
        assertEquals(1, frames.get(6)[3]);
        assertEquals(2, frames.get(7)[3]);
        assertEquals(4, frames.get(8)[3]);
        assertEquals(131, frames.get(8)[2] & 0xff);
        // Centring moves by half the X and Y lengths (200 and 150 mm): -100 * 80 = -8000 and -75 *
        // 81 = -6075 steps; frame 11 moves by the same amounts the other way.
        assertEquals(-100 * 80, steps(frames.get(9), 0));
        assertEquals(-75 * 81, steps(frames.get(9), 1));
        assertEquals(100 * 80, steps(frames.get(11), 0));
        assertEquals(75 * 81, steps(frames.get(11), 1));
        // The last frame repeats the Z homing frame byte for byte.
        assertArrayEquals(frames.get(8), frames.get(12));
    }

    @Test
    public void stopSendsStopDeletesSavedTaskAndCancels() throws Exception {
        SQLiteHelper helper = X3gExecutors.sqliteHelper;
        ContentValues saved = new ContentValues();
        saved.put("path", "print.x3g");
        // A saved row that stop must remove.
        helper.getWritableDatabase().insert(SQLiteHelper.TABLE_TASK, null, saved);
        final StringBuilder events = new StringBuilder();
        BytesTask task = new BytesTask();
        task.setTaskCallback(Board.record(events));
        // the board keeps working, so the streamed task stays running
        Board.status(255, 255, 0x09);
        Board.await(() -> X3gExecutors.state.isWorking());
        X3gExecutors.execStream(task, new ByteArrayInputStream(new byte[]{(byte) 134, 0}));
        Board.awaitFrames(log, 2);
        // Waits for onStart, so that stop meets a running task.
        Board.await(() -> events.length() > 0);

        controller.stop();
        Board.await(() -> events.toString().equals("start cancel "));
        List<byte[]> frames = Board.awaitFrames(log, 3);
        // stop's final frame is the control pair (1, 0), not a command.
        assertArrayEquals(frame(1, 0), frames.get(frames.size() - 1));
        // stop also empties the task table and clears the state's task.
        assertEquals(0, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), SQLiteHelper.TABLE_TASK));
        assertTrue(X3gExecutors.state.getTask() == null);
    }
}
