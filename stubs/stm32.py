#!/usr/bin/env python3
"""Stand-in for the printer's STM32 board (a device that can't be had here).

Usage: stm32.py LINK LOG [STATUS]

Opens a pseudo-terminal in raw mode and links LINK to its slave side, which the library's IIC
opens as the board's device node (system property stm32.device). Every byte the library sends is
appended to LOG. It ends when the process that started it ends. Like the board, it keeps no
backlog of old status: about once a millisecond, when the last frame has been read, it writes a
30-byte status frame: the first 30 bytes of the file STATUS when it exists, else 255, 255, 0x08
and zeros (free queues, idle, powered).
"""
import fcntl
import os
import pty
import select
import struct
import sys
import termios
import time
import tty

DEFAULT = bytes([255, 255, 0x08]) + bytes(27)


def status(path):
    try:
        with open(path, 'rb') as f:
            frame = f.read(30)
        if len(frame) == 30:
            return frame
    except (OSError, TypeError):
        pass
    return DEFAULT


def unread(slave):
    """The bytes written to the library that it has not read yet."""
    return struct.unpack('i', fcntl.ioctl(slave, termios.FIONREAD, bytes(4)))[0]


def main():
    link, log = sys.argv[1], sys.argv[2]
    status_path = sys.argv[3] if len(sys.argv) > 3 else None
    parent = os.getppid()
    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(link):
        os.remove(link)
    os.symlink(os.ttyname(slave), link)
    with open(log, 'ab', buffering=0) as out:
        while os.getppid() == parent:
            readable, writable, _ = select.select([master], [master], [], 0.001)
            if readable:
                out.write(os.read(master, 4096))
            if writable and unread(slave) == 0:
                os.write(master, status(status_path))
            time.sleep(0.001)


if __name__ == '__main__':
    main()
