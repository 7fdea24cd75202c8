/*
 * One queued write: the target address, the payload bytes and a sent flag.
 */
package cn.dalbenor.lib.bluetooth;

class PendingWrite {
    public String address;
    public byte[] data;
    public boolean sent;
}
