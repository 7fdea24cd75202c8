/*
 * Turns beacon advertisements and beacon data packets into TemperatureSensorData readings and
 * passes each one to the registered handlers. Scan events and data events both go through
 * parsePayload. It picks a layout from the payload's length and header bytes, decodes the readings
 * and battery, and stamps the time. It then appends the reading to a per-MAC history of at most
 * ten and notifies handlers in registration order. When a scan event says a beacon is no longer
 * seen, handlers get onSensorNotScannedAnymore instead.
 */
package cn.dalbenor.lib.tsensor_sdk;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacon;
import cn.dalbenor.lib.bluetooth.BeaconConnectStatus;
import cn.dalbenor.lib.bluetooth.BeaconScanEvent;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

class BeaconSensorReceiver implements OnBeaconEventHandler {

    static enum PayloadSource {
        OnBeaconScanned,
        OnBeaconData
    }

    ArrayList<OnTemperatureSensorEventHandler> handlers = new ArrayList<>();
    HashMap<String, ArrayList<TemperatureSensorData>> dataHistory = new HashMap<>();

    BeaconSensorReceiver() {
        BT.init(5000, 5 * 60 * 1000);
        BT.listenBeaconEvent(this, true);
        BT.setScanWindowAndInterval(2 * 1000, 2 * 1000);
        BT.addScanFilter_beaconNameEqual("T-Sensor");
        BT.setScanTimeLength(60 * 1000);
    }

    /**
     * Adding a handler that is already present, or removing one that is absent, changes nothing,
     * so the list holds each handler at most once.
     */
    void registerHandler(OnTemperatureSensorEventHandler handler, boolean on) {
        if (on && !handlers.contains(handler))
            handlers.add(handler);
        if (!on && handlers.contains(handler))
            handlers.remove(handler);
    }

    @Override
    public void onBeaconConnectStatusChanged(String beaconMac, BeaconConnectStatus oldStatus, BeaconConnectStatus status) {
        if (status == BeaconConnectStatus.Connecting || status == BeaconConnectStatus.Connected) {
            BT.setScanTimeLength(0);
        }
    }

    @Override
    public void onDataSentToBeacon(String beaconMac, byte[] data, String stringResponse) {

    }

    @Override
    public void onBeaconData(String beaconMac, byte[] data, String stringResponse) {
        Beacon beacon = BT.getBeacon(beaconMac);
        if (beacon != null) {
            parsePayload(beacon._mac, beacon.getDeviceAdvertisingName(), beacon.getRssiNew(), data, PayloadSource.OnBeaconData);
        }
    }

    @Override
    public void onBeaconRssiChanged(String beaconMac, int oldValue, int newValue) {
        BT.getBeacon(beaconMac);
    }

    @Override
    public void onBeaconScanEvent(BeaconScanEvent beaconScanEvent) {
        // Only the MAC of an event with isScanned false is used: handlers are told the sensor is
        // gone and no payload is parsed. Otherwise the beacon's service data is parsed as a scan
        // payload.
        if (!beaconScanEvent.isScanned) {
            for (OnTemperatureSensorEventHandler sensorEventHandler : handlers) {
                sensorEventHandler.onSensorNotScannedAnymore(beaconScanEvent.beaconMac);
            }
        } else {
            parsePayload(beaconScanEvent.beaconMac, beaconScanEvent.beacon.getDeviceAdvertisingName(), beaconScanEvent.beacon.getRssiNew(), beaconScanEvent.beacon.getServiceData(), PayloadSource.OnBeaconScanned);
        }
    }

    //for PTA, when bit 3 of the first byte is 1, the value is negative and decoded as a 20-bit two's complement;
    static int decodePta(byte b4,byte b5,byte b6){
        // Bit 3 of b4 is the sign bit of a 20-bit value made from the low nibble of b4 and all of
        // b5 and b6. For example, 0x01 0x02 0x03 gives 1*65536 + 2*256 + 3 = 66051.
        int result = 0;   //大部分数据为正值，所以这里默认是正数
        if ((b4 & (1 << 3)) != 0) {      //如果第3位为1，负值
            result = (b4 << 16) | ((b5 & 0xFF) << 8) | (b6 & 0xFF);
            ArrayList<Integer> bits = new ArrayList<>();
            for (int i = 0; i < 20; i++) {        //将整数转化成二进制
                bits.add((result >> i) & 1);
            }
            // Inverting the low 20 bits and adding 1 gives the magnitude. 0x0F 0xFF 0xFF has all
            // 20 bits set, which invert to 0, so temp is 1 and the result is -1. 0x08 0x00 0x00
            // inverts to 0x7FFFF, giving -524288.
            for (int i = 0; i < 20; i++) {        //每位取反
                bits.set(i, bits.get(i) == 0 ? 1 : 0);
            }
            int temp = 0;
            for (int i = 0; i < 20; i++) {        //取完反再转成10进制并加1，负值
                temp += Math.pow(2, i) * bits.get(i);
            }
            temp += 1;
            result = 0 - temp;
        } else
            result = (b4 & 0x0F) * 256 * 256 + (b5 & 0xFF) * 256 + (b6 & 0xFF);
        return result;
    }

    /**
     * Payloads arrive from scan events as service data and from onBeaconData as raw bytes. A null
     * payload or MAC is ignored before any history entry exists.
     */
    void parsePayload(String mac, String name, int rssi,  byte[] payloadData, PayloadSource source) {
        if (payloadData == null || mac == null)
            return;
        // The history list is created before the layout check, so a MAC whose payload is dropped
        // later still gets an empty list.
        if (!dataHistory.containsKey(mac)) {
            dataHistory.put(mac, new ArrayList<TemperatureSensorData>());
        }
        ArrayList<TemperatureSensorData> history = dataHistory.get(mac);
        TemperatureSensorData lastEvent = null;
        long timeLapseAfterLastEvent = 0;
        if (history != null && history.size() > 0){
            lastEvent = history.get(history.size() - 1);
            if (lastEvent != null) {
                timeLapseAfterLastEvent = System.currentTimeMillis() - lastEvent.date.getTime();
            }
        }

        if (payloadData != null) {
            TemperatureSensorData data = new TemperatureSensorData();
            int dataSectionIndex = 0;
            // A payload that matches none of these layouts, from a scan or as data, is dropped.
            if (source == PayloadSource.OnBeaconScanned) {
                // Each accepted length is exactly what its layout reads. Here index 4 plus offset
                // 9 is byte 13, the last of 14, so the fixed-index reads below stay in range.
                if (payloadData.length == 14
                        && payloadData[0] == 0x0D
                        && payloadData[1] == 0x16
                        && payloadData[2] == 0x05
                        && payloadData[3] == 0x18
                ) {
                    data.sensorVersion = "JW1407V015_TSensorV104";
                    dataSectionIndex = 4;
                } else if (payloadData.length == 15
                        && payloadData[0] == 0x0e
                        && payloadData[1] == 0x16
                        && payloadData[2] == 0x05
                        && payloadData[3] == 0x18
                        && payloadData[4] == 0x00
                ) {
                    // This layout has 15 bytes with 0x00 after the header, and offset 9 from index
                    // 5 is byte 14, the last one.
                    data.sensorVersion = "JW1407V015_TSensorV106";
                    dataSectionIndex = 5;
                } else if (payloadData.length == 12
                        && payloadData[0] == 0x0b
                        && payloadData[1] == 0x16
                        && payloadData[2] == 0x05
                        && payloadData[3] == 0x18
                        && payloadData[4] == 0x01
                ) {
                    // This layout has 12 bytes with 0x01 after the header, and V107 reads up to
                    // offset 6, which is byte 11.
                    data.sensorVersion = "JW1407V016_TSensorV107";
                    dataSectionIndex = 5;
                } else {
                    return;
                }
            } else if (source == PayloadSource.OnBeaconData) {
                // Data packets carry the same V106 section after a three-byte 'M' 'D' 0x00 prefix,
                // so index 3 plus 9 reaches byte 12 of 13.
                if (payloadData.length == 13
                        && payloadData[0] == 'M'
                        && payloadData[1] == 'D'
                        && payloadData[2] == 0x00
                ) {
                    data.sensorVersion = "JW1407V015_TSensorV106";
                    dataSectionIndex = 3;
                } else if (payloadData.length == 10
                        && payloadData[0] == 'M'
                        && payloadData[1] == 'D'
                        && payloadData[2] == 0x01
                ) {
                    // The 'M' 'D' 0x01 prefix with 10 bytes holds a V107 section, and offset 6
                    // from index 3 is byte 9, the last one.
                    data.sensorVersion = "JW1407V016_TSensorV107";
                    dataSectionIndex = 3;
                } else {
                    return;
                }
            }

            // -9999 marks a value the layout does not carry: V104 and V106 have no humidity, and
            // V107 has no pressure or altitude.
            float temperature = -9999;
            float pressure = -9999;
            float altitude = -9999;
            float humidity = -9999;
            int battery = 0;

            if (Objects.equals(data.sensorVersion, "JW1407V015_TSensorV104")) {
                // Each PTA value is three bytes divided by 100, so 0x00 0x09 0xC4 decodes to 2500
                // and gives 25.0.
                temperature = TemperatureSensorMgr.calculateValue_PTA(payloadData[0+dataSectionIndex], payloadData[1+ dataSectionIndex], payloadData[2+ dataSectionIndex]);
                pressure = TemperatureSensorMgr.calculateValue_PTA(payloadData[3+ dataSectionIndex], payloadData[4+ dataSectionIndex], payloadData[5+ dataSectionIndex]);
                altitude = TemperatureSensorMgr.calculateValue_PTA(payloadData[6+ dataSectionIndex], payloadData[7+ dataSectionIndex], payloadData[8+ dataSectionIndex]);
                battery = (payloadData[9+ dataSectionIndex] & 0xFF);
            } else if (Objects.equals(data.sensorVersion, "JW1407V015_TSensorV106")) {
                temperature = TemperatureSensorMgr.calculateValue_PTA(payloadData[dataSectionIndex], payloadData[1+ dataSectionIndex], payloadData[2+ dataSectionIndex]);
                pressure = TemperatureSensorMgr.calculateValue_PTA(payloadData[3+ dataSectionIndex], payloadData[4+ dataSectionIndex], payloadData[5+ dataSectionIndex]);
                altitude = TemperatureSensorMgr.calculateValue_PTA(payloadData[6+ dataSectionIndex], payloadData[7+ dataSectionIndex], payloadData[8+ dataSectionIndex]);
                battery = (payloadData[9+ dataSectionIndex] & 0xFF);
            } else if (Objects.equals(data.sensorVersion, "JW1407V016_TSensorV107")) {
                // V107 reads temperature from offsets 0-1, humidity from 3-4 and battery from 6,
                // and never reads offsets 2 and 5. Both values are 16-bit big-endian fractions of
                // 65535: 0x66 0x66 is 26214, so 26214*175/65535 - 45 gives 25.0, and humidity
                // bytes 0x80 0x00 give about 50.0.
                temperature = TemperatureSensorMgr.calculateTemperature_HT(payloadData[dataSectionIndex], payloadData[1+ dataSectionIndex]);
                humidity = TemperatureSensorMgr.calculateHumidity_HT(payloadData[3+ dataSectionIndex], payloadData[4+ dataSectionIndex]);
                battery = (payloadData[6+ dataSectionIndex] & 0xFF);
            }

            data.mac = mac;
            data.name = name;
            data.temperature = temperature;
            data.pressure = pressure;
            data.altitude = altitude;
            data.humidity = humidity;
            data.battery = battery;
            data.rssi = rssi;
            data.date = new Date();

            // Readings are stored before handlers run. When an eleventh is added the oldest is
            // removed, so each MAC keeps its ten latest.
            if (history != null) {
                history.add(data);
                if (history.size() > 10)
                    history.remove(0);
            }

            for (OnTemperatureSensorEventHandler sensorEventHandler : handlers) {
                sensorEventHandler.onSensorData(data);
            }

        }
    }
}
