/*
 * Checks that Machine equality reaches into its nested settings objects, using a helper that
 * builds each machine fresh so a change to one never shows in the other.
 */
package cn.evbelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MachineTest {
    private static Machine machine() {
        Machine machine = new Machine();
        machine.axis_x = new Axis();
        machine.extruder_a = new Extruder();
        machine.heated_bed = new HeatedBed();
        machine.delta = new Delta();
        machine.independent_output = new IndependentOutput();
        machine.timeout = 60;
        return machine;
    }

    @Test
    public void equalWhenEveryNestedFieldMatches() {
        assertEquals(machine(), machine());
    }

    @Test
    public void differsByAnyNestedFieldOrOneSidedNull() {
        Machine other = machine();
        other.axis_x.endstopPol = 1;
        assertNotEquals(machine(), other);

        other = machine();
        other.extruder_a.temper_control_type = 1;
        assertNotEquals(machine(), other);

        other = machine();
        other.heated_bed.temper_control_type = 1;
        assertNotEquals(machine(), other);

        // Null on one side must compare unequal in both directions, without throwing.
        other = machine();
        other.independent_output = null;
        assertNotEquals(machine(), other);
        assertNotEquals(other, machine());

        other = machine();
        // 0.0 and -0.0 are equal under ==, so this expects the sign of zero in steps_per_mm to
        // count, which plain == would not give.
        other.axis_x.steps_per_mm = -0.0;
        assertNotEquals(machine(), other);
    }
}
