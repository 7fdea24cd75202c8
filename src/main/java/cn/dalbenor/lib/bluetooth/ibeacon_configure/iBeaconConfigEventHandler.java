/*
 * Receives a single flag telling whether a beacon configuration succeeded.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

public interface iBeaconConfigEventHandler {
    void onConfigDone(boolean success);
}
