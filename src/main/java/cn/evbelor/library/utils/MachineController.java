package cn.evbelor.library.utils;

import android.content.Context;

import cn.evbelor.api.Gpx;

/**
 * 机器控制类
 */

public class MachineController {
    /**
     * Only the first Context ever passed is used; later calls return this instance whatever
     * context they pass.
     */
    private static MachineController instance;
    private MachineManager machineManager;
    public static MachineController getInstance(Context context){
        if(instance == null){
            instance = new MachineController(context);
        }
        return instance;
    }
    private MachineController(){

    }
    private MachineController(Context context){
        machineManager = MachineManager.getInstance(context);
    }
    /**
     * Each jog first sends G130 with the configured driving voltages for X, Y, Z, A and B. axis_x,
     * axis_y, axis_z, extruder_a and extruder_b must all be non-null. The trailing newline keeps
     * the move on its own line.
     */
    public void xLeft(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 X-100 F1000";
        // Re-initialises the converter with the current machine, so setting changes take effect on
        // the next press.
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void xRight(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 X100 F1000";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void yForward(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 Y100 F1000";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void yBackForward(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 Y-100 F1000";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Here "up" sends a negative Z target and zDown a positive one.
     */
    public void zUp(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 Z-100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void zDown(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 Z100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Only C and D voltages are set here.
     */
    public void cUp(){
        String gcode = "G130 C" + machineManager.machine.axis_c.driving_voltage + " D" + machineManager.machine.axis_d.driving_voltage + "\n";
        // G92 zeroes C and D first, so every press moves 100 from wherever C is now rather than to
        // a fixed position.
        gcode += "G92 C0 D0\nG1 C-100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void cDown(){
        String gcode = "G130 C" + machineManager.machine.axis_c.driving_voltage + " D" + machineManager.machine.axis_d.driving_voltage + "\n";
        gcode += "G92 C0 D0\nG1 C100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void dUp(){
        String gcode = "G130 C" + machineManager.machine.axis_c.driving_voltage + " D" + machineManager.machine.axis_d.driving_voltage + "\n";
        gcode += "G92 C0 D0\nG1 D-100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void dDown(){
        String gcode = "G130 C" + machineManager.machine.axis_c.driving_voltage + " D" + machineManager.machine.axis_d.driving_voltage + "\n";
        gcode += "G92 C0 D0\nG1 D100 F500";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * No G92 precedes this move, unlike the C and D jogs.
     */
    public void aUp(){
        String gcode = "G130 A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 A-600 F100";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void aDown(){
        String gcode = "G130 A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 A600 F100";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void bUp(){
        String gcode = "G130 A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 B-600 F100";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void bDown(){
        String gcode = "G130 A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "G1 B600 F100";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * M109 sets the temperature and waits for it; T0 selects extruder A. Both extruders use the
     * same printTemperature.
     */
    public void heatExtruderA(){
        String gcode = "G130 A" + machineManager.machine.extruder_a.driving_voltage + "\n";
        gcode += "M109 T0 S" + machineManager.machine.printTemperature + "\n";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void heatExtruderB(){
        String gcode = "G130 B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "M109 T1 S" + machineManager.machine.printTemperature + "\n";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Heats first so filament is only pushed once the nozzle is at printTemperature. M109 here has
     * no T, so it applies to the current tool.
     */
    public void inFilament(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "M109 S" + machineManager.machine.printTemperature + "\n";
        // A is zeroed so the 6000 move is measured from here. At F60 (units per minute) it takes
        // 100 minutes, so stop() is the normal way to end it.
        gcode += "G92 A0\nG1 A6000 F60";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    public void outFilament(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" +
                machineManager.machine.axis_z.driving_voltage + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        gcode += "M109 S" + machineManager.machine.printTemperature + "\n";
        // Same 6000 distance in reverse at F1000, about 6 minutes.
        gcode += "G92 A0\nG1 A-6000 F1000";
        Gpx.gpxInit(machineManager.machine);
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Homes X, Y and Z to their minimum ends, then declares that corner as (-length/2, -length/2).
     * This puts X0 Y0 at the bed centre. Example: lengths 200 and 150 give a corner of (-100.0,
     * -75.0).
     */
    public void startAdjustHorizon(){
        String gcode = "G130 X" + machineManager.machine.axis_x.driving_voltage + " Y" + machineManager.machine.axis_y.driving_voltage + " Z" + machineManager.machine.axis_z.driving_voltage
                + " A" + machineManager.machine.extruder_a.driving_voltage + " B" + machineManager.machine.extruder_b.driving_voltage + "\n";
        // Z is moved to 5 before X and Y are homed.
        gcode += "G1 Z5 F1000\nG161 X F1000\n";
        gcode += "G161 Y F1000\n";
        gcode += "G161 Z F500\n";
        // Concatenating a double writes values such as -100.0 into the G-code.
        gcode += "G92 X" + (-machineManager.machine.axis_x.length /2) + " Y" + (-machineManager.machine.axis_y.length /2) + " Z0 A0 B0\n";
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Corner moves rely on the centre origin set by startAdjustHorizon, so call that first. Each
     * one goes to a corner and homes Z there so the bed height can be compared at that point.
     */
    public void leftDown(){
        String gcode = "G1 Z5 F1000\n";
        // With an X length of 200 and a Y length of 150 this targets Y-75.0.
        gcode += "G1 X" + (-machineManager.machine.axis_x.length /2) + " Y" + (-machineManager.machine.axis_y.length /2) + "\n";
        gcode += "G161 Z F500";
        X3gExecutors.execGcode(gcode);
    }
    public void rightDown(){
        String gcode = "G1 Z5 F1000\n";
        gcode += "G1 X" + (machineManager.machine.axis_x.length /2) + " Y" + (-machineManager.machine.axis_y.length /2) + "\n";
        gcode += "G161 Z F500";
        X3gExecutors.execGcode(gcode);
    }
    public void leftUp(){
        String gcode = "G1 Z5 F1000\n";
        gcode += "G1 X" + (-machineManager.machine.axis_x.length /2) + " Y" + (machineManager.machine.axis_y.length /2) + "\n";
        gcode += "G161 Z F500";
        X3gExecutors.execGcode(gcode);
    }
    public void rightUp(){
        String gcode = "G1 Z5 F1000\n";
        gcode += "G1 X" + (machineManager.machine.axis_x.length /2) + " Y" + (machineManager.machine.axis_y.length /2) + "\n";
        gcode += "G161 Z F500";
        X3gExecutors.execGcode(gcode);
    }
    /**
     * X0 Y0 is the bed centre only after startAdjustHorizon has run.
     */
    public void center(){
        String gcode = "G1 Z5 F1000\n";
        gcode += "G1 X0 Y0 F2000\n";
        gcode += "G161 Z F500";
        X3gExecutors.execGcode(gcode);
    }
    /**
     * Sends no G-code; it only cancels through MachineManager.
     */
    public void stop(){
        machineManager.cancel();
    }
}
