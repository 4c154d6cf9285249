/*
 * Builds one 65536-entry lookup row at class load; for example O2C[0][745] is 200, and O2C[0][0]
 * is -273 because the log of zero is negative infinity.
 */
package cn.evbelor.library.utils;

/**
 * 常量
 */
public class Constant {
    /**
     * Ohm to Celsius: O2C[temper_control_type][ohms] is the sensor's temperature in whole degrees,
     * for each 16-bit resistance the board reports. Type 0 is a 100 kOhm NTC with beta 3950.
     */
    public static final int[][] O2C = new int[1][65536];

    static {
        for (int ohms = 0; ohms < 65536; ohms++) {
            O2C[0][ohms] = (int) Math.round(1 / (1 / 298.15 + Math.log(ohms / 100000.0) / 3950) - 273.15);
        }
    }
}
