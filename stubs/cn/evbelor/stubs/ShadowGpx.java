/*
 * Converts G-code line by line into X3G command bytes, building each command in a little-endian
 * buffer whose first byte is the opcode and turning millimetres into steps from the machine's
 * per-axis steps_per_mm. State is static and shared across calls: the machine kept by gpxInit, the
 * last known position of all seven axes, and the feedrate from the most recent F word, which
 * starts at 1000 and is not reset by gpxInit. gpxInit has to run before gpxConverPieceGcode or
 * getInitX3g, since both read the stored machine. Each G0/G1 move and each G92 updates the stored
 * position, so later moves are measured from it.
 */
package cn.evbelor.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cn.evbelor.api.Axis;
import cn.evbelor.api.Extruder;
import cn.evbelor.api.Gpx;
import cn.evbelor.api.Machine;
import cn.evbelor.api.X3gStatus;

import static cn.evbelor.library.utils.X3gParser.*;

/**
 * Stand-in for the maker's native converter libevbelorGpx, which can't be had here: a Robolectric
 * shadow of Gpx that skips its loadLibrary and converts the G-code the library sends into this
 * board's 7-axis X3G (axes X Y Z A B C D, little-endian): G1, G92, G130, G161/G162 and
 * M104/M109 [T] S. Comments, blanks and other words are skipped.
 */
@Implements(Gpx.class)
public class ShadowGpx {
    private static final String AXES = "XYZABCD";
    private static final Pattern WORD = Pattern.compile("([A-Z])([-+]?[0-9]*\\.?[0-9]*)");
    private static Machine machine;
    private static final double[] position = new double[7];
    private static double feedrate = 1000;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Keeps the machine for gpxConverPieceGcode and getInitX3g and zeroes the position.
     */
    @Implementation
    protected static int gpxInit(Machine machine) {
        ShadowGpx.machine = machine;
        Arrays.fill(position, 0);
        return 0;
    }

    @Implementation
    protected static byte[] gpxConvertGcode(Machine machine, String content, X3gStatus x3gStatus) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : content.split("\n")) {
            line = line.replaceAll(";.*|\\(.*?\\)", "").trim().toUpperCase();
            if (line.isEmpty()) {
                continue;
            }
            x3gStatus.lines++;
            Map<Character, Double> words = new HashMap<>();
            Matcher matcher = WORD.matcher(line.replace(" ", ""));
            while (matcher.find()) {
                String value = matcher.group(2);
                words.put(matcher.group(1).charAt(0), value.isEmpty() || value.equals("-") || value.equals("+") ? 0 : Double.parseDouble(value));
            }
            if (words.containsKey('F')) {
                feedrate = words.get('F');
            }
            String code = words.containsKey('G') ? "G" + words.get('G').intValue()
                    : words.containsKey('M') ? "M" + words.get('M').intValue() : "";
            switch (code) {
                case "G0":
                case "G1":
                    out.writeBytes(move(machine, words));
                    break;
                case "G92":
                    for (int i = 0; i < 7; i++) {
                        if (words.containsKey(AXES.charAt(i))) {
                            position[i] = words.get(AXES.charAt(i));
                        }
                    }
                    ByteBuffer setPosition = command(HOST_CMD_SET_POSITION_EXT, 28);
                    for (int i = 0; i < 7; i++) {
                        setPosition.putInt(steps(machine, i, position[i]));
                    }
                    out.writeBytes(setPosition.array());
                    break;
                case "G130":
                    for (int i = 0; i < 7; i++) {
                        if (words.containsKey(AXES.charAt(i))) {
                            out.writeBytes(command(HOST_CMD_SET_POT_VALUE, 2).put((byte) i).put((byte) words.get(AXES.charAt(i)).intValue()).array());
                        }
                    }
                    break;
                case "G161":
                case "G162":
                    int mask = 0;
                    double stepsPerMm = 0;
                    for (int i = 6; i >= 0; i--) {
                        if (words.containsKey(AXES.charAt(i))) {
                            mask |= 1 << i;
                            stepsPerMm = stepsPerMm(machine, i);
                        }
                    }
                    int microsPerStep = stepsPerMm == 0 ? 0 : (int) (60e6 / (feedrate * stepsPerMm));
                    out.writeBytes(command(code.equals("G161") ? HOST_CMD_FIND_AXES_MINIMUM : HOST_CMD_FIND_AXES_MAXIMUM, 7).put((byte) mask)
                            .putInt(microsPerStep).putShort((short) machine.timeout).array());
                    break;
                case "M104":
                case "M109":
                    int tool = words.containsKey('T') ? words.get('T').intValue() : x3gStatus.tool;
                    int temperature = words.containsKey('S') ? words.get('S').intValue() : 0;
                    out.writeBytes(command(HOST_CMD_TOOL_COMMAND, 5).put((byte) tool).put((byte) 3).put((byte) 2)
                            .putShort((short) temperature).array());
                    if (code.equals("M109")) {
                        out.writeBytes(command(HOST_CMD_WAIT_FOR_TOOL, 5).put((byte) tool).putShort((short) 100)
                                .putShort((short) machine.timeout).array());
                    }
                    break;
                default:
                    break;
            }
        }
        return out.toByteArray();
    }

    @Implementation
    protected static byte[] gpxConverPieceGcode(String content, X3gStatus x3gStatus) {
        return gpxConvertGcode(machine, content, x3gStatus);
    }

    /**
     * One HOST_CMD_CONFIG command whose payload is the gpxInit machine's seven steps_per_mm as
     * float32.
     */
    @Implementation
    protected static byte[] getInitX3g() {
        ByteBuffer config = command(HOST_CMD_CONFIG, 30).put((byte) 0).put((byte) 28);
        for (int i = 0; i < 7; i++) {
            config.putFloat((float) stepsPerMm(machine, i));
        }
        return config.array();
    }

    /**
     * HOST_CMD_QUEUE_POINT_NEW_EXT: steps of all seven axes at the target, the microseconds per
     * step of the longest axis, relative mask 0, the distance in mm and the feedrate in mm/s x 64.
     */
    private static byte[] move(Machine machine, Map<Character, Double> words) {
        double[] target = position.clone();
        int maxSteps = 0;
        double xyz = 0;
        double other = 0;
        for (int i = 0; i < 7; i++) {
            if (words.containsKey(AXES.charAt(i))) {
                target[i] = words.get(AXES.charAt(i));
            }
            double delta = target[i] - position[i];
            if (i < 3) {
                xyz += delta * delta;
            } else {
                other = Math.max(other, Math.abs(delta));
            }
            maxSteps = Math.max(maxSteps, Math.abs(steps(machine, i, target[i]) - steps(machine, i, position[i])));
        }
        double distance = xyz > 0 ? Math.sqrt(xyz) : other;
        ByteBuffer move = command(HOST_CMD_QUEUE_POINT_NEW_EXT, 39);
        for (int i = 0; i < 7; i++) {
            move.putInt(steps(machine, i, target[i]));
        }
        int ddaRate = maxSteps == 0 ? 0 : (int) (distance / feedrate * 60e6 / maxSteps);
        move.putInt(ddaRate).put((byte) 0).putFloat((float) distance).putShort((short) (feedrate / 60 * 64));
        System.arraycopy(target, 0, position, 0, 7);
        return move.array();
    }

    private static ByteBuffer command(int opcode, int length) {
        return ByteBuffer.allocate(1 + length).order(ByteOrder.LITTLE_ENDIAN).put((byte) opcode);
    }

    private static int steps(Machine machine, int axis, double mm) {
        return (int) Math.round(mm * stepsPerMm(machine, axis));
    }

    private static double stepsPerMm(Machine machine, int axis) {
        Axis[] axes = {machine.axis_x, machine.axis_y, machine.axis_z, null, null, machine.axis_c, machine.axis_d};
        if (axis == 3 || axis == 4) {
            Extruder extruder = axis == 3 ? machine.extruder_a : machine.extruder_b;
            return extruder == null ? 0 : extruder.steps_per_mm;
        }
        return axes[axis] == null ? 0 : axes[axis].steps_per_mm;
    }
}
