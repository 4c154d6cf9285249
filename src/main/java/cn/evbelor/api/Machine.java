/*
 * Aggregates a printer's whole configuration: material and nozzle values, temperature, machine
 * type, extruder count, five Axis records, two Extruder records, and delta, heated-bed and output
 * sub-objects. MachineController reads it through MachineManager to fill G-code parameters. It
 * passes the same object to Gpx.gpxInit before its jog, heat and filament scripts. All fields are
 * public and mutable, so values in use are whatever they hold at call time.
 */
package cn.evbelor.api;

public class Machine {
    public int holdz;
    public int switch_extruder;
    public int acc_curve;
    public double filamentDiameter;
    public double packingDensity;
    public int printTemperature;
    public int extruderCnt;
    public int type;
    public double nozzleDiameter;
    public Delta delta;
    public Axis axis_x;
    public Axis axis_y;
    public Axis axis_z;
    public Axis axis_c;
    public Axis axis_d;
    public Extruder extruder_a;
    public Extruder extruder_b;
    public HeatedBed heated_bed;
    public IndependentOutput independent_output;
    public int timeout;



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Machine machine = (Machine) o;

        // Scalar fields come first: ints with ==, doubles with Double.compare.
        if (holdz != machine.holdz) return false;
        if (switch_extruder != machine.switch_extruder) return false;
        if (acc_curve != machine.acc_curve) return false;
        if (Double.compare(machine.filamentDiameter, filamentDiameter) != 0) return false;
        if (Double.compare(machine.packingDensity, packingDensity) != 0) return false;
        if (printTemperature != machine.printTemperature) return false;
        if (extruderCnt != machine.extruderCnt) return false;
        if (type != machine.type) return false;
        if (Double.compare(machine.nozzleDiameter, nozzleDiameter) != 0) return false;
        // Each sub-object check is null-safe. Two nulls count as equal and one null as unequal.
        // Otherwise the sub-object's own equals decides, which for Axis and Extruder means field
        // by field.
        if (delta != null ? !delta.equals(machine.delta) : machine.delta != null) return false;
        if (axis_x != null ? !axis_x.equals(machine.axis_x) : machine.axis_x != null) return false;
        if (axis_y != null ? !axis_y.equals(machine.axis_y) : machine.axis_y != null) return false;
        if (axis_z != null ? !axis_z.equals(machine.axis_z) : machine.axis_z != null) return false;
        if (axis_c != null ? !axis_c.equals(machine.axis_c) : machine.axis_c != null) return false;
        if (axis_d != null ? !axis_d.equals(machine.axis_d) : machine.axis_d != null) return false;
        if (extruder_a != null ? !extruder_a.equals(machine.extruder_a) : machine.extruder_a != null)
            return false;
        if (extruder_b != null ? !extruder_b.equals(machine.extruder_b) : machine.extruder_b != null)
            return false;
        if (heated_bed != null ? !heated_bed.equals(machine.heated_bed) : machine.heated_bed != null)
            return false;
        if (independent_output != null ? !independent_output.equals(machine.independent_output) : machine.independent_output != null)
            return false;
        // timeout is checked only after every nested object has matched.
        return timeout == machine.timeout;
    }
}
