/*
 * Singleton around one RandomAccessFile opened read-write on the board's device node; callers read
 * fixed-length replies and write frames through it, and both paths share this object's lock.
 */
package cn.evbelor.library.stm32;

import java.io.IOException;
import java.io.RandomAccessFile;

import cn.evbelor.library.utils.LogUtil;

/**
 * I2C link to the STM32 board through its device node, named by the system property
 * stm32.device (default /dev/stm32). Reads and writes are synchronized so frames never interleave.
 */
public class IIC {
    public static final String TAG = IIC.class.getSimpleName();
    private static IIC instance;
    private final RandomAccessFile device;

    private IIC(RandomAccessFile device) {
        this.device = device;
    }

    /**
     * Returns null when the device node can't be opened.
     */
    public static synchronized IIC getInstance() {
        if (instance == null) {
            // The property is read only until an open succeeds; changing stm32.device afterwards
            // has no effect, which is why Board.start sets it first.
            String path = System.getProperty("stm32.device", "/dev/stm32");
            try {
                instance = new IIC(new RandomAccessFile(path, "rw"));
            } catch (IOException e) {
                // instance stays null after a failure, so the next call tries to open the node
                // again.
                LogUtil.e(TAG, "can't open " + path + ": " + e.getMessage());
            }
        }
        return instance;
    }

    /**
     * Reads exactly length bytes into data.
     */
    public synchronized void readData(int length, byte[] data) throws IOException {
        // Blocks until all length bytes arrive, and end of file throws EOFException; while it
        // waits it holds the lock, so sendData waits too.
        device.readFully(data, 0, length);
    }

    public void sendData(byte[] data) {
        sendData(data, 0, data.length);
    }

    public synchronized void sendData(byte[] data, int offset, int length) {
        try {
            device.write(data, offset, length);
        } catch (IOException e) {
            // Write failures are only logged; the caller is not told.
            LogUtil.e(TAG, "send failed: " + e.getMessage());
        }
    }
}
