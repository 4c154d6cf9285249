/*
 * Streams the binary file facet by facet through one reused 50-byte buffer, so memory stays fixed
 * whatever the facet count.
 */
package cn.evbelor.library.utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * STL文件编辑
 */
public class StlEditor {
    /**
     * Writes a binary STL (80-byte header, uint32 facet count, then per facet a normal, three
     * vertices as little-endian float32 and a uint16 attribute) as an ASCII STL named after the
     * destination file.
     */
    public static void saveBinaryFileToAscii(File srcFile, File destFile) {
        // Drops only the last extension: part.stl gives part, a.b.stl gives a.b, and a name
        // without a dot is kept whole.
        String name = destFile.getName().replaceFirst("\\.[^.]*$", "");
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
             PrintWriter out = new PrintWriter(new FileWriter(destFile))) {
            in.readFully(new byte[80]);
            // 50 bytes is 12 floats of 4 bytes plus the 2-byte attribute, which is read but never
            // written out.
            byte[] facet = new byte[50];
            in.readFully(facet, 0, 4);
            // The mask keeps the count unsigned: bytes FF FF FF FF give 4294967295, not -1.
            long count = ByteBuffer.wrap(facet, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            out.println("solid " + name);
            for (long i = 0; i < count; i++) {
                // A file with fewer facets than its count ends in EOFException, caught below,
                // leaving destFile without its endsolid line.
                in.readFully(facet);
                ByteBuffer buffer = ByteBuffer.wrap(facet).order(ByteOrder.LITTLE_ENDIAN);
                out.println("  facet normal " + buffer.getFloat() + " " + buffer.getFloat() + " " + buffer.getFloat());
                out.println("    outer loop");
                for (int v = 0; v < 3; v++) {
                    out.println("      vertex " + buffer.getFloat() + " " + buffer.getFloat() + " " + buffer.getFloat());
                }
                out.println("    endloop");
                out.println("  endfacet");
            }
            out.println("endsolid " + name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
