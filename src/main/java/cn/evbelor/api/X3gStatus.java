package cn.evbelor.api;

/**
 * Conversion state handed to Gpx: the current tool (the one M104/M109 without T address) and the
 * number of G-code lines converted so far.
 */
public class X3gStatus {
    public int tool;
    public int lines;

    public X3gStatus(int tool, int lines) {
        this.tool = tool;
        this.lines = lines;
    }
}
