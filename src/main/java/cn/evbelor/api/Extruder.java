/*
 * Holds one extruder's motor tuning (steps, feedrate, acceleration, direction, driver voltage) and
 * its temperature-control settings. Machine carries two of them, extruder_a and extruder_b.
 * MachineController writes their driving_voltage into G130 lines.
 */
package cn.evbelor.api;

public class Extruder {
    public double steps_per_mm;
    public double motor_steps;
    public double max_feedrate;
    public double max_acc;
    public double max_speed_change;
    public int dir;
    public double cornerPos;
    public int driving_voltage;

    /**
     * The second group holds the control type, the p, i and d coefficients and an int flag for a
     * heated build platform. equals compares them just like the motor fields.
     */
    public int temper_control_type;
    public double p;
    public double i;
    public double d;
    public int has_heated_build_platform;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Extruder extruder = (Extruder) o;

        // Doubles use Double.compare, so NaN equals NaN and 0.0 differs from -0.0. Int fields use
        // ==. The first mismatch returns false.
        if (Double.compare(extruder.steps_per_mm, steps_per_mm) != 0) return false;
        if (Double.compare(extruder.motor_steps, motor_steps) != 0) return false;
        if (Double.compare(extruder.max_feedrate, max_feedrate) != 0) return false;
        if (Double.compare(extruder.max_acc, max_acc) != 0) return false;
        if (Double.compare(extruder.max_speed_change, max_speed_change) != 0) return false;
        if (dir != extruder.dir) return false;
        if (Double.compare(extruder.cornerPos, cornerPos) != 0) return false;
        if (driving_voltage != extruder.driving_voltage) return false;
        if (temper_control_type != extruder.temper_control_type) return false;
        if (Double.compare(extruder.p, p) != 0) return false;
        if (Double.compare(extruder.i, i) != 0) return false;
        if (Double.compare(extruder.d, d) != 0) return false;
        return has_heated_build_platform == extruder.has_heated_build_platform;
    }
}
