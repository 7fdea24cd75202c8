/*
 * Receives each sensor reading, and the MAC of a sensor no longer scanned.
 */
package cn.dalbenor.lib.tsensor_sdk;

public interface OnTemperatureSensorEventHandler {
    void onSensorData(TemperatureSensorData data);

    void onSensorNotScannedAnymore(String mac);
}
