package cn.dalbenor.lib.tsensor_sdk;

import cn.dalbenor.lib.bluetooth.BT;

public final class TemperatureSensorMgr {
    static BeaconSensorReceiver _receiver;

    //creates the shared receiver on the first call only
    public static void init() {
        if (_receiver == null) {
            _receiver = new BeaconSensorReceiver();
        }
    }

    /**
     * Register an event handler to receive temperature data from sensors around you
     * @param handler
     * @param on true for turn on, false for turn off
     */
    public static void ListenTSensorEvent(OnTemperatureSensorEventHandler handler, boolean on) {
        // init() must have run first, or _receiver is null and this throws NullPointerException.
        _receiver.registerHandler(handler, on);
    }

    /**
     * Set whether an beacon should be connected when scanned
     * @param beaconMac e.g. 12:00:54:BA:0A:2D
     * @param needConnect true for should be connected
     *                     false for should not be connected
     */
    public static void setNeedConnect(String beaconMac, boolean needConnect) {
        BT.setNeedConnect(beaconMac, needConnect);
    }

    //sets how long scanning lasts
    public static void setNeedScanForTimeLength(long millSeconds) {
        BT.setScanTimeLength(millSeconds);
    }

    public static float calculateValue_PTA(byte b2, byte b3, byte b4) {
        int value = BeaconSensorReceiver.decodePta(b2, b3, b4);
        // The value is in hundredths, e.g. bytes 0x00,0x09,0xC4 decode to 2500, giving 25.00.
        return value / 100.0F;
    }

    public static float calculateTemperature_HT(byte b2, byte b3) {
        float v1 = 256 * (b2 & 0xFF) + (b3 & 0xFF);
        // The raw 16-bit reading maps onto -45..130, e.g. 0x6666 (26214) gives 25.0.
        return (float) (v1 * 175 / (Math.pow(2, 16) - 1) - 45.0);
    }

    public static float calculateHumidity_HT(byte b2, byte b3) {
        float v1 = 256 * (b2 & 0xFF) + (b3 & 0xFF);
        // The same raw scale maps onto 0..100, e.g. 0x8000 gives about 50.0.
        return (float) (v1 * 100 / (Math.pow(2, 16) - 1));
    }
}
