/*
 * Holds one motion axis's tuning values as public fields: steps per mm, feedrates, acceleration,
 * direction, travel length, endstop settings and driver voltage. Machine keeps five of these
 * (axis_x to axis_d). MachineController reads length and driving_voltage from them to build
 * G-code.
 */
package cn.evbelor.api;

public class Axis {
    public double steps_per_mm;
    public double max_feedrate;
    public double home_feedrate;
    public int dir;
    public double max_acc;
    public double length;
    public double max_speed_change;
    public int endstop;
    public int endstopPol;
    public double cornerPos;
    public int driving_voltage;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Axis axis = (Axis) o;

        // Fields are compared one by one. Doubles go through Double.compare, so NaN matches NaN
        // while 0.0 and -0.0 differ. Ints use ==.
        if (Double.compare(axis.steps_per_mm, steps_per_mm) != 0) return false;
        if (Double.compare(axis.max_feedrate, max_feedrate) != 0) return false;
        if (Double.compare(axis.home_feedrate, home_feedrate) != 0) return false;
        if (dir != axis.dir) return false;
        if (Double.compare(axis.max_acc, max_acc) != 0) return false;
        if (Double.compare(axis.length, length) != 0) return false;
        if (Double.compare(axis.max_speed_change, max_speed_change) != 0) return false;
        if (endstop != axis.endstop) return false;
        if (endstopPol != axis.endstopPol) return false;
        if (Double.compare(axis.cornerPos, cornerPos) != 0) return false;
        return driving_voltage == axis.driving_voltage;
    }
}
