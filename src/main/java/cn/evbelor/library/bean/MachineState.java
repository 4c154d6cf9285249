/*
 * Shared snapshot of the board, written by one thread and read by others. Each plain field is
 * volatile, so a reader always sees the latest single write, but fields set one after another can
 * be read half-updated. The two SparseIntArray maps go through synchronized methods instead,
 * because that class has no locking of its own. Tests drive it through the status frame the board
 * reports: after a frame carrying 745 ohms in bytes 13 and 14, Example reads temper1 as extruder A
 * and xMin as the X minimum endstop.
 */
package cn.evbelor.library.bean;

import android.util.SparseIntArray;

/**
 * 机器状态: what the board's last status frame reported, decoded by X3gExecutors.readData, and
 * the targets mirrored from the commands sent to it.
 */
public class MachineState {
    private volatile int val;
    private volatile int slcVal;
    private volatile int lastlinenum;
    private volatile int fan;
    private volatile int light;
    private volatile int heater1;
    private volatile int heater2;
    private volatile int heater3;
    private volatile int heater4;
    private volatile int heater5;
    /**
     * temper1, temper2 and temper5 are read as degrees, not ohms: Example prints temper1 followed
     * by C as extruder A.
     */
    private volatile int temper1;
    private volatile int temper2;
    private volatile int temper5;
    private volatile int xPosition;
    private volatile int yPosition;
    private volatile int zPosition;
    private volatile int speedFactor;
    /**
     * MachineControllerTest waits on this flag after making the board report a busy status, before
     * it streams a task.
     */
    private volatile boolean working;
    private volatile boolean slcWorking;
    private volatile boolean error;
    private volatile boolean poweroff;
    private volatile boolean aEnable;
    private volatile boolean bEnable;
    private volatile boolean cEnable;
    private volatile boolean dEnable;
    private volatile boolean xEnable;
    private volatile boolean yEnable;
    private volatile boolean zEnable;
    /**
     * One endstop flag per end of each axis; Example expects the 0x01 last byte of its status
     * frame to show up as xMin.
     */
    private volatile boolean xMin;
    private volatile boolean xMax;
    private volatile boolean yMin;
    private volatile boolean yMax;
    private volatile boolean zMin;
    private volatile boolean zMax;
    private volatile boolean pausing;
    /**
     * Keyed by axis index or tool number; SparseIntArray.get returns 0 for a key never put, so an
     * unset target reads as 0.
     */
    private final SparseIntArray targetVoltage = new SparseIntArray();
    private final SparseIntArray targetTemper = new SparseIntArray();
    /**
     * The task being run, or null; MachineControllerTest expects null after stop.
     */
    private volatile MachineTask<?> task;

    /**
     * The getters and setters below are plain volatile reads and writes with no checks, so any int
     * or flag is accepted as given.
     */
    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }

    public int getSlcVal() {
        return slcVal;
    }

    public void setSlcVal(int slcVal) {
        this.slcVal = slcVal;
    }

    public int getLastlinenum() {
        return lastlinenum;
    }

    public void setLastlinenum(int lastlinenum) {
        this.lastlinenum = lastlinenum;
    }

    public int getFan() {
        return fan;
    }

    public void setFan(int fan) {
        this.fan = fan;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getHeater1() {
        return heater1;
    }

    public void setHeater1(int heater1) {
        this.heater1 = heater1;
    }

    public int getHeater2() {
        return heater2;
    }

    public void setHeater2(int heater2) {
        this.heater2 = heater2;
    }

    public int getHeater3() {
        return heater3;
    }

    public void setHeater3(int heater3) {
        this.heater3 = heater3;
    }

    public int getHeater4() {
        return heater4;
    }

    public void setHeater4(int heater4) {
        this.heater4 = heater4;
    }

    public int getHeater5() {
        return heater5;
    }

    public void setHeater5(int heater5) {
        this.heater5 = heater5;
    }

    public int getTemper1() {
        return temper1;
    }

    public void setTemper1(int temper1) {
        this.temper1 = temper1;
    }

    public int getTemper2() {
        return temper2;
    }

    public void setTemper2(int temper2) {
        this.temper2 = temper2;
    }

    public int getTemper5() {
        return temper5;
    }

    public void setTemper5(int temper5) {
        this.temper5 = temper5;
    }

    public int getxPosition() {
        return xPosition;
    }

    public void setxPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }

    public void setyPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public int getzPosition() {
        return zPosition;
    }

    public void setzPosition(int zPosition) {
        this.zPosition = zPosition;
    }

    public int getSpeedFactor() {
        return speedFactor;
    }

    public void setSpeedFactor(int speedFactor) {
        this.speedFactor = speedFactor;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    public boolean isSlcWorking() {
        return slcWorking;
    }

    public void setSlcWorking(boolean slcWorking) {
        this.slcWorking = slcWorking;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isPoweroff() {
        return poweroff;
    }

    public void setPoweroff(boolean poweroff) {
        this.poweroff = poweroff;
    }

    public boolean isaEnable() {
        return aEnable;
    }

    public void setaEnable(boolean aEnable) {
        this.aEnable = aEnable;
    }

    public boolean isbEnable() {
        return bEnable;
    }

    public void setbEnable(boolean bEnable) {
        this.bEnable = bEnable;
    }

    public boolean iscEnable() {
        return cEnable;
    }

    public void setcEnable(boolean cEnable) {
        this.cEnable = cEnable;
    }

    public boolean isdEnable() {
        return dEnable;
    }

    public void setdEnable(boolean dEnable) {
        this.dEnable = dEnable;
    }

    public boolean isxEnable() {
        return xEnable;
    }

    public void setxEnable(boolean xEnable) {
        this.xEnable = xEnable;
    }

    public boolean isyEnable() {
        return yEnable;
    }

    public void setyEnable(boolean yEnable) {
        this.yEnable = yEnable;
    }

    public boolean iszEnable() {
        return zEnable;
    }

    public void setzEnable(boolean zEnable) {
        this.zEnable = zEnable;
    }

    public boolean isxMin() {
        return xMin;
    }

    public void setxMin(boolean xMin) {
        this.xMin = xMin;
    }

    public boolean isxMax() {
        return xMax;
    }

    public void setxMax(boolean xMax) {
        this.xMax = xMax;
    }

    public boolean isyMin() {
        return yMin;
    }

    public void setyMin(boolean yMin) {
        this.yMin = yMin;
    }

    public boolean isyMax() {
        return yMax;
    }

    public void setyMax(boolean yMax) {
        this.yMax = yMax;
    }

    public boolean iszMin() {
        return zMin;
    }

    public void setzMin(boolean zMin) {
        this.zMin = zMin;
    }

    public boolean iszMax() {
        return zMax;
    }

    public void setzMax(boolean zMax) {
        this.zMax = zMax;
    }

    public boolean isPausing() {
        return pausing;
    }

    public void setPausing(boolean pausing) {
        this.pausing = pausing;
    }

    /**
     * Records the driving voltage last sent for an axis (index X=0 .. D=6).
     */
    public synchronized void addTargetVoltage(int axis, int voltage) {
        // A second put for the same axis replaces the earlier voltage, so only the last one sent
        // is kept.
        targetVoltage.put(axis, voltage);
    }

    /**
     * Returns 0 for an axis with no recorded voltage, e.g. axis 6 before any D voltage was added;
     * synchronized like the writer so it never reads the map mid-update.
     */
    public synchronized int getTargetVoltage(int axis) {
        return targetVoltage.get(axis);
    }

    /**
     * Records the target temperature last sent for a tool.
     */
    public synchronized void addTargetTemper(int tool, int temper) {
        // Same replace-on-repeat rule as the voltages: a second target for tool 1 overwrites the
        // first.
        targetTemper.put(tool, temper);
    }

    /**
     * Returns 0 for a tool that was never given a target.
     */
    public synchronized int getTargetTemper(int tool) {
        return targetTemper.get(tool);
    }

    /**
     * Volatile, so a thread polling for the task sees it cleared to null without taking a lock;
     * nothing here ties it to the working flag.
     */
    public MachineTask<?> getTask() {
        return task;
    }

    public void setTask(MachineTask<?> task) {
        this.task = task;
    }
}
