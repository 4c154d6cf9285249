/*
 * Machine task whose content is a raw byte array, set at construction or later.
 */
package cn.evbelor.library.bean;

/**
 * 二进制数组任务
 */

public class BytesTask extends MachineTask<byte[]> {
    public BytesTask(byte[] datas){
        this.content = datas;
    }
    public BytesTask(){
    }
}
