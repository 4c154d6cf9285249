/*
 * Feeds byte streams to X3gParser.readCommand. It copies one whole command into the array at the
 * given offset and returns its length, or -1 when the opcode is unknown, the command would not
 * fit, or the stream ends first. The tests cover fixed-length commands, commands with a payload
 * length byte, null-terminated text, and streams that hand over one byte per read.
 */
package cn.evbelor.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class X3gParserTest {
    private static ByteArrayInputStream stream(int... bytes) {
        return new ByteArrayInputStream(Board.frame(bytes));
    }

    @Test
    public void splitsFixedLayoutsInOrderAfterTheOffset() {
        // Opcode 155 is read as 40 fixed bytes; the 7 in its last byte shows all 40 reached the
        // array.
        byte[] move = new byte[40];
        move[0] = (byte) 155;
        move[39] = 7;
        // 40 + 3 + 8 bytes: the move, a 145 command, then 131 followed by zeros, which reads as 8
        // bytes.
        byte[] data = new byte[40 + 3 + 8];
        System.arraycopy(move, 0, data, 0, 40);
        data[40] = (byte) 145;
        data[41] = 2;
        data[42] = 20;
        data[43] = (byte) 131;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        byte[] command = new byte[256];

        // The command lands at the offset, here command[2] to command[41], and the return value is
        // its length.
        assertEquals(40, X3gParser.readCommand(in, command, 2));
        assertArrayEquals(move, Arrays.copyOfRange(command, 2, 42));
        assertEquals(3, X3gParser.readCommand(in, command, 2));
        assertArrayEquals(new byte[]{(byte) 145, 2, 20}, Arrays.copyOfRange(command, 2, 5));
        assertEquals(8, X3gParser.readCommand(in, command, 2));
        // A stream exhausted at a command boundary also gives -1.
        assertEquals(-1, X3gParser.readCommand(in, command, 2));
    }

    @Test
    public void countsPayloadsAndNullTerminatedText() {
        byte[] command = new byte[256];
        // tool command: tool, sub-command, payload length 2, payload
        assertEquals(6, X3gParser.readCommand(stream(136, 0, 3, 2, 210, 0, 99), command, 0));
        // With offset 0 the payload starts at index 4, so 210 is there; the trailing 99 is left in
        // the stream.
        assertEquals(210, command[4] & 0xff);
        // config: byte, payload length 3, payload
        assertEquals(6, X3gParser.readCommand(stream(28, 0, 3, 1, 2, 3), command, 0));
        // display message: 4 fixed bytes, then "hi" and its terminator
        assertEquals(8, X3gParser.readCommand(stream(149, 0, 0, 0, 0, 'h', 'i', 0, 'x'), command, 0));
        // Text follows the opcode and four fixed bytes, so 'h' is at 5 and 'i' at 6. The
        // terminator is counted and 'x' is not read.
        assertEquals('i', command[6]);
    }

    @Test
    public void refusesUnknownOpcodesAndWhatDoesNotFit() {
        // Only 12 bytes, so the size limit is reached early.
        byte[] command = new byte[12];
        // 200 is not a known opcode.
        assertEquals(-1, X3gParser.readCommand(stream(200, 1, 2), command, 0));
        // payload of 10 after a 4-byte header at offset 2 would run past 12 bytes
        assertEquals(-1, X3gParser.readCommand(stream(136, 0, 3, 10), command, 2));
        // text that never ends within the array, or within the stream
        assertEquals(-1, X3gParser.readCommand(stream(149, 0, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'), command, 0));
        // Here the text is cut by the end of the stream before any terminator.
        assertEquals(-1, X3gParser.readCommand(stream(154, 0, 'a'), new byte[256], 0));
    }

    @Test
    public void completesShortReadsAndRefusesCutCommands() {
        byte[] command = new byte[256];
        // one byte per read, as a pipe or a serial line may hand them over
        InputStream trickle = new FilterInputStream(stream(145, 2, 20, 136, 0, 3, 2, 210, 0, 134)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps each read at one byte, so readCommand has to keep reading until the command
                // is whole.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertEquals(3, X3gParser.readCommand(trickle, command, 2));
        assertArrayEquals(Board.frame(145, 2, 20), Arrays.copyOfRange(command, 2, 5));
        assertEquals(6, X3gParser.readCommand(trickle, command, 2));
        assertEquals(210, command[6] & 0xff);
        // the stream ends inside a command's fixed bytes, or inside its payload
        assertEquals(-1, X3gParser.readCommand(trickle, command, 2));
        // The payload length says 4, but only 1 and 2 follow.
        assertEquals(-1, X3gParser.readCommand(stream(136, 0, 3, 4, 1, 2), command, 2));
    }
}
