/*
 * Keeps the per-mac Beacon records that scan results and GATT callbacks update, and answers the
 * scan state machine's questions about which beacons to connect, reconnect or poll for RSSI. A
 * scan result creates or refreshes a record and posts an isScanned=true event to the main thread.
 * The connecting and connected callbacks attach the gatt and move the status, but only for macs
 * already recorded. A timer started in the constructor sweeps the records for the tracker's
 * lifetime and reports disconnected beacons that have gone unseen too long. Event handlers are
 * fetched from the owner each time an event is delivered.
 */
package cn.dalbenor.lib.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

class BeaconTracker {

    /**
     * Supplies the event handler list and notScannedTimeoutMs, both read again on every sweep and
     * event.
     */
    BeaconScanner owner;
    volatile Beacons beacons = new Beacons();
    /**
     * Created once by startNotScannedTimer; its null check keeps a second call from starting a
     * second sweep.
     */
    Timer notScannedTimer;

    BeaconTracker(BeaconScanner owner) {
        this.owner = owner;
        startNotScannedTimer();
    }

    public void removeDisconnected() {
        beacons.removeBeacons(BeaconConnectStatus.Disconnected);
    }

    /**
     * Selects beacons flagged _needConnect whose mac BT.isBeaconConnected reports false, but only
     * those holding a BluetoothDevice; onScanResult is what sets _device here, so a record that
     * has never been scanned is left out.
     */
    ArrayList<Beacon> getNeedConnect() {
        ArrayList<Beacon> r = new ArrayList<>();

        Collection<Beacon> items = beacons.getAll();
        for (Beacon one : items) {
            if (one._needConnect == true && BT.isBeaconConnected(one._mac) == false) {
                if (one._device != null) {
                    r.add(one);
                }
            }
        }

        return r;
    }

    /**
     * Unlike getNeedConnect, this goes by the beacon's own connect status and ignores _device:
     * Disconnected and Disconnecting are included, while Connecting and Connected are left alone,
     * so a connection already in progress is not started again.
     */
    ArrayList<Beacon> getPendingConnect() {
        ArrayList<Beacon> r = new ArrayList<>();

        Collection<Beacon> items = beacons.getAll();
        for (Beacon one : items) {
            BeaconConnectStatus status = one.getConnectStatus();

            if(one._needConnect ==true ) {
                // 只对断开的Beacon重连，其它状态都放过
                if (status == BeaconConnectStatus.Disconnected || status == BeaconConnectStatus.Disconnecting) {
                    r.add(one);
                }
            }

        }

        return r;
    }

    /**
     * Returns Connected beacons that have both a device and a gatt and have held that status for
     * more than 3000 ms; a beacon connected 2500 ms ago is left out until a later call, so RSSI
     * reads skip fresh connections.
     */
    ArrayList<Beacon> getStableConnected() {
        ArrayList<Beacon> r = new ArrayList<>();

        Collection<Beacon> items = beacons.getAll();
        for (Beacon one : items) {
            BluetoothDevice device = one._device;
            if(device!=null && one._gatt!=null) {
                if (device != null){
                    BeaconConnectStatus status = one.getConnectStatus();
                    if (status == BeaconConnectStatus.Connected) {
                        if(one.getTimeLength_ofCurrentConnectStatus_ms()>3000) {
                            r.add(one);
                        }
                    }
                }
            }
        }

        return r;
    }

    void startNotScannedTimer() {
        if (notScannedTimer == null) {
            notScannedTimer = new Timer();
            // Every 3000 ms, disconnected beacons unseen for at least owner.notScannedTimeoutMs
            // are marked out of range and an isScanned=false event is posted. This repeats each
            // run while the condition holds.
            notScannedTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // 把断开且长时间没扫描到的Beacon标记为不在扫描范围内，并通知外部
                    Collection<Beacon> items = beacons.getAll();
                    for (Beacon one : items) {
                        if (BeaconConnectStatus.Disconnected == one.getConnectStatus()) {
                            if (one.getNotScannedTimeLength_ms() >= owner.notScannedTimeoutMs) {
                                // The mac is copied to a local so the posted lambda reports the
                                // value seen in this sweep.
                                String mac = one._mac;
                                one._isBeaconInScanningRange = false;

                                // Posting to the main looper makes the handlers run on the UI
                                // thread rather than on the timer thread.
                                new android.os.Handler(Looper.getMainLooper()).post(() -> {
                                    BeaconScanEvent event = new BeaconScanEvent();
                                    event.isScanned = false;
                                    event.beaconMac = mac;
                                    event.beacon = null;// 没有最新的，所以不对外提供

                                    for (OnBeaconEventHandler handler : owner.getEventHandlers()) {
                                        handler.onBeaconScanEvent(event);
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, 3000); // 每3秒执行一次
        }
    }

    /**
     * Called for each advertisement: gets or creates the record, overwrites its device and raw
     * scan data, stamps the current time that the not-scanned sweep measures from, updates RSSI
     * and marks the beacon in range again before notifying.
     */
    public void onScanResult(String mac,BluetoothDevice device, int rssi, byte[] data ) {

        Beacon one = beacons.get_createNewInstanceIfNotExist(mac);
        one._mac = mac;
        one._device = device;
        one.setScanDataAndSplitToItems(data);
        one.updateLatestScannedTime(System.currentTimeMillis());
        one.updateRssi_raiseEventIfChanged(rssi);
        one._isBeaconInScanningRange = true;

        new android.os.Handler(Looper.getMainLooper()).post(() -> {
            BeaconScanEvent event = new BeaconScanEvent();
            event.isScanned = true;
            event.beaconMac = mac;
            // The event carries the live Beacon instance, so a handler may see fields already
            // changed by later scan results.
            event.beacon = one;

            for (OnBeaconEventHandler handler : owner.getEventHandlers()) {
                handler.onBeaconScanEvent(event);
            }
        });
    }

    /**
     * Callbacks for a mac with no record are ignored; the gatt is stored before the status change
     * so listeners of that change can reach it.
     */
    public void onConnecting(String address, BluetoothGatt gatt) {
        Beacon one = beacons.get(address);
        if (one != null) {
            one._gatt = gatt;
            one.updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Connecting);
        }
    }

    public Beacon removeBeacon(String mac) {
        return beacons.remove(mac);
    }

    public void onDisconnected(String address) {
        Beacon one = beacons.get(address);
        if (one != null) {
            // Status handling is left to Beacon.OnDisconnected; the stored _gatt is not touched
            // here.
            one.OnDisconnected();
        }
    }

    public void onConnected(String address, BluetoothGatt gatt) {
        Beacon one = beacons.get(address);
        if (one != null) {
            one._gatt = gatt;
            one.updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Connected);
        }
    }

    /**
     * Returns true whenever the item is stored through add_or_update, and false for a null item or
     * a null or empty mac.
     */
    public boolean addBeacon(Beacon item) {
        boolean added = false;
        if (item != null) {
            if (item._mac != null && item._mac.isEmpty() == false) {
                beacons.add_or_update(item);
                added = true;
            }
        }
        return added;
    }

    public Beacon getBeacon(String address) {
        return beacons.get(address);
    }
}
