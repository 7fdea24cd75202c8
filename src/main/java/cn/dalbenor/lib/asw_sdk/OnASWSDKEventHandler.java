/*
 * Callbacks for device registration, connection, signal strength, vibration, power-off and
 * firmware events, each naming the device by MAC address.
 */
package cn.dalbenor.lib.asw_sdk;

public interface OnASWSDKEventHandler {
    void onDeviceRegistered(String mac);

    void onDeviceConnected(String mac);

    void onDeviceDisconnected(String mac);

    void onDeviceRssiChanged(String mac, int rssi);

    void onDeviceVibrating(String mac);

    void onDeviceTurningOff(String mac);

    void onDeviceFirmwareVersion(String mac, String version);
}
