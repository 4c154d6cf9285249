/*
 * Machine task whose content is one G-code string, possibly left unset.
 */
package cn.evbelor.library.bean;

/**
 * Gcode指令任务
 */

public class GcodeTask extends MachineTask<String> {
    public GcodeTask(String gcode) {
        this.content = gcode;
    }
    public GcodeTask(){

    }

}
