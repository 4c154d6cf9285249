package cn.evbelor.library.utils;

import java.io.File;

public class Test {
    /**
     * Manual entry point that converts one binary STL file into an ASCII copy using StlEditor.
     */
    public static void main(String[] args) {
        File file = new File("\u202a\u202a\u202aC:\\Users\\exampleuser\\Desktop\\Box.stl");
        File destFile = new File("\u202ammBox1.stl");
        StlEditor.saveBinaryFileToAscii(file,destFile);
    }
}
