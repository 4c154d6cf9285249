/*
 * Converts one fixed binary STL path with StlEditor, writing mmBox1.stl relative to the working
 * directory.
 */
package cn.evbelor.library.utils;

import java.io.File;

public class Test {
    public static void main(String[] args) {
        File file = new File("C:\\Users\\exampleuser\\Desktop\\Box.stl");
        File destFile = new File("mmBox1.stl");
        StlEditor.saveBinaryFileToAscii(file,destFile);
    }
}
