/*
 * Carries the bed's conversion-table row and compares beds by it alone, so changing that one int
 * makes two Machines unequal, as MachineTest checks.
 */
package cn.evbelor.api;

/**
 * Heated bed settings. Two beds are equal only when every field matches.
 */
public class HeatedBed {
    /**
     * Selects the row of Constant.O2C that turns the bed sensor's resistance into degrees.
     */
    public int temper_control_type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HeatedBed heatedBed = (HeatedBed) o;

        return temper_control_type == heatedBed.temper_control_type;
    }
}
