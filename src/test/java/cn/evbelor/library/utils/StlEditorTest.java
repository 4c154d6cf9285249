/*
 * Builds a two-facet binary STL in a temporary folder, converts it with
 * StlEditor.saveBinaryFileToAscii and checks the ASCII lines. The expected output is a solid line
 * named after the destination file, seven lines per facet and an endsolid line, so 1 + 2 × 7 + 1 =
 * 16 lines.
 */
package cn.evbelor.library.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StlEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesEachFacetOfABinaryStlAsAscii() throws Exception {
        // Binary STL is an 80-byte header, a little-endian facet count at offset 80, then 50 bytes
        // per facet: twelve floats (normal, three vertices) and a 2-byte attribute.
        ByteBuffer stl = ByteBuffer.allocate(84 + 2 * 50).order(ByteOrder.LITTLE_ENDIAN);
        stl.position(80);
        stl.putInt(2);
        for (int facet = 0; facet < 2; facet++) {
            for (float value : new float[]{0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1.5f, -2}) {
                // The second facet adds 1 to every float, so its third vertex 0, 1.5, -2 becomes
                // 1.0 2.5 -1.0. That line sits at output index 12: eight lines for the solid line
                // and first facet, then facet, outer loop and two vertices.
                stl.putFloat(value + facet);
            }
            stl.putShort((short) 0);
        }
        File src = folder.newFile("box.stl");
        Files.write(src.toPath(), stl.array());
        File dest = new File(folder.getRoot(), "box_ascii.stl");

        StlEditor.saveBinaryFileToAscii(src, dest);

        List<String> lines = Files.readAllLines(dest.toPath());
        assertEquals(Arrays.asList(
                "solid box_ascii",
                "  facet normal 0.0 0.0 1.0",
                "    outer loop",
                "      vertex 0.0 0.0 0.0",
                "      vertex 1.0 0.0 0.0",
                "      vertex 0.0 1.5 -2.0",
                "    endloop",
                "  endfacet"), lines.subList(0, 8));
        assertEquals("      vertex 1.0 2.5 -1.0", lines.get(12));
        assertEquals("endsolid box_ascii", lines.get(15));
        assertEquals(16, lines.size());
    }
}
