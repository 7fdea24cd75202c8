/*
 * Holds writes that wait for their beacon to connect. The scan state machine calls hasStatus to
 * decide when to send, walks the list by index and removes each entry once it is sent.
 * setController must be called before hasStatus, because that method looks up each address's
 * connect status through the controller.
 */
package cn.dalbenor.lib.bluetooth;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class PendingWriteQueue {
    public volatile ArrayList<PendingWrite> items = new ArrayList<PendingWrite>();
    BeaconScanner controller;
    /**
     * Only removeAt changes this, stepping it back when an earlier item is removed so it keeps
     * pointing at the same entry.
     */
    int cursor = 0;

    void setController(BeaconScanner controller){
        this.controller= controller;
    }
    public int size() {
        return items.size();
    }

    public void enqueue(String address, byte[] data) {
        PendingWrite item = new PendingWrite();
        item.address = address;
        item.data = data;
        item.sent = false;
        items.add(item);
    }
    public void removeAt(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            // Adjust cursor if needed
            if (index < cursor) cursor--;
        }
    }

    /**
     * If encoding fails, an empty payload is still queued; every Java platform is required to
     * support UTF-8, so the catch is not expected to run.
     */
    public void enqueueText(String address, String data) {
        byte[] bytes = new byte[0];
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        enqueue(address, bytes);
    }

    public PendingWrite get(int index) {
        if (index < 0 || index >= items.size()) return null;
        return items.get(index);
    }

    /**
     * Compares case-insensitively; a null argument matches nothing because equalsIgnoreCase(null)
     * returns false.
     */
    public boolean hasAddress(String address) {
        for (int i = 0; i < items.size(); i++) {
            PendingWrite pw = items.get(i);
            if (pw.address.equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first queued address whose status equals the given one; an empty queue
     * gives false.
     */
    public boolean hasStatus(BeaconConnectStatus status) {
        boolean r = false;

        for(int i=0;i<this.size();i++) {
            PendingWrite item = this.get(i);
            if(controller.getConnectStatus(item.address) == status){
                r = true;
                break;
            }
        }

        return r;
    }

    public void clear() {
        items.clear();
    }
}
