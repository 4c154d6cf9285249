/*
 * Splits a binary command stream into single commands, one per readCommand call, copying each into
 * a byte array the caller owns and holding no state of its own. The first byte selects a fixed
 * layout in the switch. HOST_CMD_TOOL_COMMAND and HOST_CMD_CONFIG then append a payload whose byte
 * count is the last fixed byte, read by readPayload. HOST_CMD_DISPLAY_MESSAGE and both build
 * notifications append zero-terminated text, read by readNullTerminated. Every fixed read goes
 * through readFully, so a stream that ends early raises an EOFException, which readCommand turns
 * into -1. A successful call leaves the stream at the next opcode, so calls must run one after
 * another on the same stream.
 */
package cn.evbelor.library.utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class X3gParser {
    /**
     * Log tag passed with every error message logged in this class.
     */
    public static final String TAG = X3gParser.class.getSimpleName();
    /**
     * Opcode values are compared against the unsigned first byte of each command; only those named
     * in readCommand's switch are parsed, and any other value takes the default branch.
     */
    public static final short HOST_CMD_VERSION = 0;
    public static final short HOST_CMD_INIT = 1;
    public static final short HOST_CMD_GET_BUFFER_SIZE = 2;
    public static final short HOST_CMD_CLEAR_BUFFER = 3;
    public static final short HOST_CMD_GET_POSITION = 4;
    public static final short HOST_CMD_ABORT = 7;
    public static final short HOST_CMD_PAUSE = 8;
    public static final short HOST_CMD_PROBE = 9;
    public static final short HOST_CMD_TOOL_QUERY = 10;
    public static final short HOST_CMD_IS_FINISHED = 11;
    public static final short HOST_CMD_READ_EEPROM = 12;
    public static final short HOST_CMD_WRITE_EEPROM = 13;
    public static final short HOST_CMD_CAPTURE_TO_FILE = 14;
    public static final short HOST_CMD_END_CAPTURE = 15;
    public static final short HOST_CMD_PLAYBACK_CAPTURE = 16;
    public static final short HOST_CMD_RESET = 17;
    public static final short HOST_CMD_NEXT_FILENAME = 18;
    public static final short HOST_CMD_GET_DBG_REG = 19;
    public static final short HOST_CMD_GET_BUILD_NAME = 20;
    public static final short HOST_CMD_GET_POSITION_EXT = 21;
    public static final short HOST_CMD_EXTENDED_STOP = 22;
    public static final short HOST_CMD_BOARD_STATUS = 23;
    public static final short HOST_CMD_GET_BUILD_STATS = 24;
    public static final short HOST_CMD_ADVANCED_VERSION = 27;
    public static final short HOST_CMD_CONFIG = 28;
    public static final short HOST_CMD_FIND_AXES_MINIMUM = 131;
    public static final short HOST_CMD_FIND_AXES_MAXIMUM = 132;
    public static final short HOST_CMD_DELAY = 133;
    public static final short HOST_CMD_CHANGE_TOOL = 134;
    public static final short HOST_CMD_WAIT_FOR_TOOL = 135;
    public static final short HOST_CMD_TOOL_COMMAND = 136;
    public static final short HOST_CMD_ENABLE_AXES = 137;
    public static final short HOST_CMD_WAIT_FOR_PLATFORM = 141;
    public static final short HOST_CMD_QUEUE_POINT_EXT = 139;
    public static final short HOST_CMD_SET_POSITION_EXT = 140;
    public static final short HOST_CMD_QUEUE_POINT_NEW = 142;
    public static final short HOST_CMD_STORE_HOME_POSITION = 143;
    public static final short HOST_CMD_RECALL_HOME_POSITION = 144;
    public static final short HOST_CMD_SET_POT_VALUE = 145;
    public static final short HOST_CMD_SET_RGB_LED = 146;
    public static final short HOST_CMD_SET_BEEP = 147;
    public static final short HOST_CMD_PAUSE_FOR_BUTTON = 148;
    public static final short HOST_CMD_DISPLAY_MESSAGE = 149;
    public static final short HOST_CMD_SET_BUILD_PERCENT = 150;
    public static final short HOST_CMD_QUEUE_SONG = 151;
    public static final short HOST_CMD_RESET_TO_FACTORY = 152;
    public static final short HOST_CMD_BUILD_START_NOTIFICATION = 153;
    public static final short HOST_CMD_BUILD_END_NOTIFICATION = 154;
    public static final short HOST_CMD_QUEUE_POINT_NEW_EXT = 155;
    public static final short HOST_CMD_SET_ACCELERATION_TOGGLE = 156;
    public static final short HOST_CMD_STREAM_VERSION = 157;
    public static final short HOST_CMD_PAUSE_AT_ZPOS = 158;
    public static final short HOST_TURN_LASER = 159;
    public static final short HOST_CMD_GET_LASER_RANGE = 160;
    public static final short HOST_CMD_LASER_FIND_MINIMUM = 161;
    public static final short HOST_CMD_LASER_FIND_MAXIMUM = 162;
    public static final short HOST_CMD_START_PROJECT = 163;
    public static final short HOST_CMD_STOP_PROJECT = 164;
    public static final short HOST_CMD_CHANGE_SPEED_FACTOR = 165;
    public static final short HOST_CMD_SET_SPECIFIED_IO = 166;
    public static final short HOST_CMD_DEBUG_ECHO = 112;

    /**
     * Reads one command into command at offset and returns its total length, opcode included.
     * Returns -1 at end of stream, on an I/O error or a stream that ends inside the command, on an
     * unknown opcode, or when a payload or text does not fit.
     * Callers must leave at least 40 bytes after offset for the largest fixed layout,
     * QUEUE_POINT_NEW_EXT (1 + 39).
     */
    public static int readCommand(InputStream is, byte[] command, int offset) {
        // Starts at -1 so that the default branch, which never assigns it, reports an unknown
        // opcode as a failure.
        int length = -1;
        try {
            // Consumes the opcode byte; -1 here means the stream ended cleanly between commands,
            // unlike an EOFException thrown later from inside readFully.
            if (is.read(command, offset, 1) == -1) {
                return length;
            }

            // Masking with 0xFF makes the byte unsigned, so opcode 131 matches its case instead of
            // arriving as -125 and falling to default.
            switch (command[offset] & 0xFF) {
                case HOST_CMD_FIND_AXES_MINIMUM:
                case HOST_CMD_FIND_AXES_MAXIMUM:
                    // Each fixed layout is written as 1 plus its argument bytes, and readFully
                    // fetches only the arguments, placed right after the opcode: here 7 bytes land
                    // at offset + 1 through offset + 7, for a total of 8.
                    length = 1 + 7;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_DELAY:
                    length = 1 + 4;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_CHANGE_TOOL:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_WAIT_FOR_TOOL:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_TOOL_COMMAND:
                    length = 1 + 3;
                    readFully(is, command, offset + 1, length - 1);
                    // The byte at offset + 3 counts the payload bytes; a count of 2 reads two more
                    // bytes and returns 6, or -1 if they would not fit in the array.
                    length = readPayload(is, command, offset, length);
                    break;
                case HOST_CMD_ENABLE_AXES:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_WAIT_FOR_PLATFORM:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_QUEUE_POINT_NEW:
                    length = 1 + 25;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_QUEUE_POINT_NEW_EXT:
                    length = 1 + 39;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_POSITION_EXT:
                    length = 1 + 28;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_QUEUE_POINT_EXT:
                    length = 1 + 32;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_STORE_HOME_POSITION:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_RECALL_HOME_POSITION:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_POT_VALUE:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_RGB_LED:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_BEEP:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_PAUSE_FOR_BUTTON:
                    length = 1 + 4;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_BUILD_PERCENT:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_DISPLAY_MESSAGE:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    // null-terminated text follows
                    length = readNullTerminated(is, command, offset, length);
                    break;
                case HOST_CMD_QUEUE_SONG:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_RESET_TO_FACTORY:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_STREAM_VERSION:
                    length = 1 + 20;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_SET_ACCELERATION_TOGGLE:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_CONFIG:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    // Same scheme with a 3-byte header: the byte at offset + 2 gives the count, so
                    // a count of 10 returns 13.
                    length = readPayload(is, command, offset, length);
                    break;
                case HOST_CMD_PAUSE_AT_ZPOS:
                    length = 1 + 4;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_GET_LASER_RANGE:
                    // No arguments: readFully with length 0 reads nothing, so the command is the
                    // opcode alone.
                    length = 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_TURN_LASER:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_LASER_FIND_MINIMUM:
                case HOST_CMD_LASER_FIND_MAXIMUM:
                    length = 1 + 9;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_START_PROJECT:
                case HOST_CMD_STOP_PROJECT:
                    length = 1 + 1;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_CHANGE_SPEED_FACTOR:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                case HOST_CMD_BUILD_START_NOTIFICATION:
                    length = 1 + 5;
                    readFully(is, command, offset + 1, length - 1);
                    // Text follows a 6-byte header, and the returned length counts the terminating
                    // zero.
                    length = readNullTerminated(is, command, offset, length);
                    break;
                case HOST_CMD_BUILD_END_NOTIFICATION:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    // Here only 3 fixed bytes come before the text.
                    length = readNullTerminated(is, command, offset, length);
                    break;
                case HOST_CMD_SET_SPECIFIED_IO:
                    length = 1 + 2;
                    readFully(is, command, offset + 1, length - 1);
                    break;
                default:
                    // The opcode byte is already consumed and is not pushed back, so the next call
                    // starts at the byte after it.
                    LogUtil.e(TAG, "wrong cmd: " + (command[offset] & 0xff));
                    break;
            }
        } catch (IOException e) {
            // Also catches the EOFException from readFully; length is reset because a case may
            // have set it just before the throw.
            e.printStackTrace();
            length = -1;
        }
        return length;
    }

    /**
     * Reads a variable tail whose byte count is stored, unsigned, in the last header byte, and
     * returns header plus payload length; the fit is checked against command.length before
     * anything is read.
     */
    private static int readPayload(InputStream is, byte[] command, int offset, int length) throws IOException {
        // Read as unsigned, so a stored byte of 0xC8 means 200 payload bytes rather than -56.
        int payload = command[offset + length - 1] & 0xFF;
        // For example, offset 0, length 4 and a payload of 200 need 204 bytes of array; when
        // refused, the payload bytes stay unread in the stream.
        if (offset + length + payload > command.length) {
            LogUtil.e(TAG, "payload too long: " + payload);
            return -1;
        }
        readFully(is, command, offset + length, payload);
        return length + payload;
    }

    /**
     * Extends the command one byte at a time until the last stored byte is zero, returning the new
     * length with that zero counted, or -1 if the array fills up or the stream ends first.
     */
    private static int readNullTerminated(InputStream is, byte[] command, int offset, int length) throws IOException {
        // Tests the byte stored last, so the first test looks at the final header byte.
        while (command[offset + length - 1] != 0) {
            // The bounds test runs first, and the short-circuit skips the read once the array is
            // full, so no byte is written past its end.
            if (offset + length >= command.length || is.read(command, offset + length, 1) == -1) {
                LogUtil.e(TAG, "unterminated text in cmd: " + (command[offset] & 0xff));
                return -1;
            }
            length++;
        }
        return length;
    }

    /**
     * Reads exactly length bytes, as a stream may hand over fewer in one call, and throws
     * EOFException if it ends first.
     */
    private static void readFully(InputStream is, byte[] command, int offset, int length) throws IOException {
        // A new wrapper per call is enough because DataInputStream keeps no buffer of its own, so
        // no bytes are held back from later reads of is.
        new DataInputStream(is).readFully(command, offset, length);
    }
}
