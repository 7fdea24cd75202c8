/*
 * Static front end to one shared BeaconScanner held in _bt, which init creates and most other
 * calls forward to. While no scanner exists, most forwarders do nothing or return a fixed default
 * such as false, -1, Disconnected or an empty list. The send-queue, scan-time and only-scan-mode
 * calls read _bt directly, so they need init first. calculateDistance and calculateSignalGrid are
 * plain arithmetic on RSSI values and need no scanner.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.List;

public class BT {
    /**
     * Volatile, so a scanner published by init on one thread is seen by callers on other threads.
     * It stays null until init runs.
     */
    static volatile BeaconScanner _bt;

    //public methods
    public static void addScanFilter_beaconFilter(iBeaconFilter filter)
    {
        if(_bt != null)
        {
            _bt.addFilter(filter);
        }
    }

    public static void addScanFilter_beaconNameEqual(String name)
    {
        if(_bt != null)
        {
            _bt.addAllowedName(name);
        }
    }

    /**
     * Like the other queue, scan-time and only-scan-mode calls, this has no null check, so calling
     * it before init throws NullPointerException.
     */
    public static void appendDataToSend(String beaconMac, String strData)
    {
        _bt.writeQueue.enqueueText(beaconMac,strData);
    }

    public static void appendDataToSend(String beaconMac, byte[] bytes)
    {
        _bt.writeQueue.enqueue(beaconMac,bytes);
    }

    public static void appendScanTimeLength(long length_ms)
    {
        _bt.addScanTime(length_ms);
    }

    /**
     * Both RSSIs are made positive, then the result is 10^((rssi - rssi_at_1m)/(10n)). For -70,
     * -59 at 1 m and n = 2, that is 11/20 = 0.55, about 3.55.
     */
    public static double calculateDistance(int rssi, float n, int rssi_at_1m)
    {
        rssi = Math.abs(rssi);
        rssi_at_1m = Math.abs(rssi_at_1m);
        return Math.pow(10, (rssi - rssi_at_1m) / (10 * n));
    }

    public static int calculateSignalGrid(int rssiMax, float rssiAt0m, int rssiAt1m)
    {

        // Scales rssiAt1m between rssiMax and rssiAt0m onto 0..5, then clamps. With -100, -40 and
        // -70, 1 - 30/60 = 0.5, times 5 is 2.5, which Math.round makes 3.
        int result = Math.round((1F - (float)(rssiAt1m - rssiMax) / (float)(rssiAt0m - rssiMax)) * 5F) ;
        if(result < 0) {
            result = 0;
        }
        else if(result > 5)
        {
            result = 5;
        }
        return result;
    }

    public static void clearBeaconScanFilter()
    {
        if(_bt != null)
        {
            _bt.clearFilters();
        }
    }

    public static void clearScannedButDisconnectedBeacons()
    {
        if(_bt != null)
        {
            _bt.removeDisconnectedBeacons();
        }
    }

    public static void clearSendingBuffer() {
        _bt.writeQueue.clear();
    }

    public static void doDisconnectBeaconOnce(String mac)
    {
        do {
            if (_bt == null) {
                break;
            }
            _bt.disconnectBeacon(mac);
        } while (false);
    }

    public static void enableRssiSmoother(boolean enabled, float[] rssiFactors)
    {
        if(_bt != null)
        {
            _bt.enableRssiSmoothing(enabled, rssiFactors);
        }
    }

    public static void forceScanNow()
    {
        if(_bt != null)
        {
            _bt.scanNow();
        }
    }

    public static Beacon getBeacon(String mac) {
        Beacon ret = null;
        do {
            if (_bt == null) {
                break;
            }
            ret = _bt.getBeacon(mac);
        } while (false);
        return ret;
    }

    /**
     * Disconnected when there is no scanner or no beacon with this MAC, so isBeaconConnected is
     * false in both cases.
     */
    public static BeaconConnectStatus getBeaconConnectStatus(String mac) {
        BeaconConnectStatus ret = BeaconConnectStatus.Disconnected;

        do {
            Beacon beacon = getBeacon(mac);
            if (beacon == null) {
                break;
            }
            ret = beacon.getConnectStatus();
        } while (false);
        return ret;
    }

    public static String getBeaconDefaultDisplayName()
    {
        String ret = "";
        if(_bt != null)
        {
            ret = _bt.getDefaultDisplayName();
        }
        return ret;
    }

    /**
     * Beacon calls this when each posted event runs, so handlers are read at delivery time.
     */
    static List<OnBeaconEventHandler> getBeaconEventHandlers()
    {
        List<OnBeaconEventHandler> ret = new ArrayList<>();
        if(_bt != null)
        {
            ret = _bt.getEventHandlers();
        }
        return ret;
    }

    public static ArrayList<Beacon> getBeaconsWhoNeedConnectButDisconnectedNow()
    {
        ArrayList<Beacon> ret = new ArrayList<>();
        if(_bt != null)
        {
            ret = _bt.getPendingConnectBeacons();
        }
        return ret;
    }

    public static long getScanInterval_ms()
    {
        // -1 means no scanner exists yet; getScanWindow_ms uses the same value.
        long ret = -1;
        if(_bt != null)
        {
            ret = _bt.getScanInterval();
        }
        return ret;
    }

    public static long getScanWindow_ms()
    {
        long ret = -1;
        if(_bt != null)
        {
            ret = _bt.getScanWindow();
        }
        return ret;
    }

    /**
     * Only the first call that finds Bluetooth builds the scanner that stays. Until then each call
     * builds a new one and returns false again; after it, calls return true and ignore their
     * arguments. notScannedTimeoutMs is set before initialize runs, and the scanner is published
     * after.
     */
    public static boolean init(int timeoutOfConnectToBeacon_Ms, int timeoutOfCount_Ms) {
        // Stays true when a working scanner already exists.
        boolean ret = true;
        do {
            if (_bt == null || _bt.bluetoothAdapter == null)
            {
                BeaconScanner bt = new BeaconScanner();
                bt.notScannedTimeoutMs = timeoutOfCount_Ms;
                ret = bt.initialize(timeoutOfConnectToBeacon_Ms);
                // The scanner replaced here found no Bluetooth; its tracker's timer ends with it.
                if (_bt != null) _bt.beacons.notScannedTimer.cancel();
                _bt = bt;
            }
        } while (false);
        return ret;
    }

    public static boolean isBeaconConnected(String mac) {
        return BeaconConnectStatus.Connected == getBeaconConnectStatus(mac);
    }

    public static boolean isBluetoothEnabled()
    {
        boolean ret = false;
        if(_bt != null)
        {
            ret = _bt.isBluetoothEnabled();
        }
        return ret;
    }

    public static boolean isRssiSmootherEnabled()
    {
        boolean ret = false;
        if(_bt != null && _bt.rssiSmoother != null)
        {
            ret = _bt.rssiSmoother.isEnabled();
        }
        return ret;
    }

    /**
     * true subscribes and false unsubscribes. Before init the call does nothing, so listeners must
     * be added after init.
     */
    public static void listenBeaconEvent(final OnBeaconEventHandler listener, final boolean addOrRemove)
    {
        if(_bt != null)
        {
            _bt.registerEventHandler(listener, addOrRemove);
        }
    }

    public static void removeBeacon(String macOrName)
    {
        if(_bt != null)
        {
            _bt.removeBeacon(macOrName);
        }
    }

    public static void removeScanFilter_beaconFilter(iBeaconFilter filter)
    {
        if(_bt != null)
        {
            _bt.removeFilter(filter);
        }
    }

    public static void removeScanFilter_beaconNameEqual(String name)
    {
        if(_bt != null)
        {
            _bt.removeAllowedName(name);
        }
    }

    /**
     * Sends through the scanner and returns its result, or false with no scanner.
     * appendDataToSend, by contrast, only queues the data.
     */
    static boolean sendBytesToBeacon(String deviceMac, byte[] bytes) {
        boolean ret = false;

        do {
            if (_bt == null) {
                break;
            }
            ret = _bt.sendBytesToBeacon(deviceMac, bytes);
        } while (false);

        return ret;
    }

    static boolean sendStringToBeacon(String deviceMac, String strData) {
        boolean ret = false;

        do {
            if (_bt == null) {
                break;
            }
            ret = _bt.sendStringToBeacon(deviceMac, strData);
        } while (false);

        return ret;
    }

    public static void setBeaconDefaultDisplayName(String name)
    {
        if(_bt != null)
        {
            _bt.setDefaultDisplayName(name);
        }
    }

    public static void setBeaconNotScannedTimeoutTimeLength(int timeLength_ms)
    {
        if(_bt != null)
        {
            // Before init, init's timeoutOfCount_Ms sets this value instead.
            _bt.notScannedTimeoutMs = timeLength_ms;
        }
    }

    public static void setNeedConnect(String mac, boolean isNeedConnect)
    {
        do {
            if (_bt == null) {
                break;
            }
            _bt.setNeedConnect(mac, isNeedConnect);
        } while (false);
    }

    public static void setOnlyScanMode(boolean isOnlyScan)
    {
        _bt.onlyScanMode = isOnlyScan;
    }

    public static void setScanFilter_rssi(int rssi)
    {
        if(_bt != null)
        {
            _bt.setRssiThreshold(rssi);
        }
    }

    /**
     * ASW_SDK passes 600000 here to start its registration scan and 0 to end it.
     */
    public static void setScanTimeLength(long length_ms)
    {
        _bt.setRemainingScanTime(length_ms);
    }

    public static void setScanWindowAndInterval(long scanWindow_ms, long scanInterval_ms)
    {
        if(_bt != null)
        {
            _bt.setScanTimes(scanWindow_ms, scanInterval_ms);
        }
    }


    public static void setTimeIntervalForReadingAllConnectedBeaconRssi(int timeIntervalForReadingRssi_ms)
    {
        if(_bt != null)
        {
            _bt.setReadRssiEvery(timeIntervalForReadingRssi_ms);
        }
    }
}
