package cn.dalbenor.lib.tsensor_sdk;

import java.util.Date;

/**
 * One reading; -9999 marks a value that the sensor's layout does not carry.
 */
public class TemperatureSensorData {
    public String sensorVersion;
    public String mac;
    public String name;
    public float temperature;
    public float pressure;
    public float altitude;
    public float humidity;
    public int battery;
    public int rssi;
    public Date date;
}
