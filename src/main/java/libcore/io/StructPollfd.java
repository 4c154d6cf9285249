/*
 * Mutable holder pairing a FileDescriptor with two short event masks and an untyped userData slot;
 * toString leaves userData out.
 */
package libcore.io;

import java.io.FileDescriptor;

public final class StructPollfd {
    public FileDescriptor fd;

    public short events;

    public short revents;

    public Object userData;


    @Override
    public String toString() {
        return ("StructPollfd[fd=" + fd + ",events=" + events + ",revents=" + revents + "]");
    }
}
