/*
 * Scans for Bluetooth LE advertisements, filters them by signal strength, by allowed and blocked
 * names and by iBeacon filters, and passes each survivor to the BeaconTracker in beacons. It also
 * connects to tracked beacons over GATT, turns on notifications for the rx characteristic, writes
 * to the tx characteristic, and posts received and sent data to the registered handlers on the
 * main thread. initialize must run first: it creates the manager, the adapter, writeQueue and
 * scanTimer, and until then the scan-time getters return -1 and their setters do nothing. Before
 * calls that need BLUETOOTH_SCAN or BLUETOOTH_CONNECT, the code checks the permission on Android S
 * and later, requests it if missing and abandons that call.
 */
package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.DalbenorLib;
import cn.dalbenor.lib.util.PermissionHelper;
import cn.dalbenor.lib.util.ThreadHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

class BeaconScanner {

    // region Parameters: scanning

    BluetoothAdapter bluetoothAdapter;
    BluetoothManager bluetoothManager;
    /**
     * Created once by initialize and started with this scanner; while it is null, scanNow,
     * setRemainingScanTime, addScanTime, setScanTimes and setReadRssiEvery do nothing, and
     * getScanWindow and getScanInterval return -1.
     */
    private ScanStateTask scanTimer;
    /**
     * Created by initialize with this scanner as controller; onScanResult asks it whether it holds
     * an address in order to decide whether to wake the timer into the Connect state.
     */
    protected PendingWriteQueue writeQueue;


    /**
     * Copy-on-write, so the lambdas posted to the main looper can iterate it while
     * registerEventHandler adds or removes handlers from another thread, without a
     * ConcurrentModificationException.
     */
    protected List<OnBeaconEventHandler> eventHandlers = new CopyOnWriteArrayList<>();
    /**
     * Holds every known Beacon by address; scan results, connection state changes and
     * setNeedConnect all go through it.
     */
    volatile BeaconTracker beacons = new BeaconTracker(this);

    public boolean onlyScanMode = false;
    /**
     * The comparison in onScanResult is strict, so a reading exactly equal to the threshold is
     * kept.
     */
    int rssiThreshold = -99; // 弱信号过滤的阀值,RSSI
    String defaultDisplayName = "JW-ALARM";
    volatile ArrayList<String> allowedNames = new ArrayList<>(); // 要扫描的广播名列表, 如果allowedNames为空，扫描全部设备，否则只扫描匹配的设备
    volatile ArrayList<String> blockedNames = new ArrayList<>(); // 要屏蔽的广播名列表
    /**
     * Checked only when non-empty; an advertisement must match at least one filter to reach the
     * tracker.
     */
    volatile ArrayList<iBeaconFilter> filters = new ArrayList<>();
    /**
     * Set only after startLeScan succeeds and cleared only after stopLeScan, so a failed start can
     * be retried and repeated calls do not start a second scan.
     */
    boolean scanning = false;
    RssiSmoother rssiSmoother = new RssiSmoother(); // RSSI平滑处理器
    public int notScannedTimeoutMs = 3000; // 多久没扫描到就算离开扫描范围
    // endregion

    // region util
    public void clearFilters() {
        filters.clear();
    }

    public void removeDisconnectedBeacons() {
        this.beacons.removeDisconnected();
    }
    
    /**
     * Does nothing before initialize has created the timer.
     */
    public void scanNow() {
        if (scanTimer == null)
            return;
        scanTimer.startScan();
    }

    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }

    List<OnBeaconEventHandler> getEventHandlers() {
        return eventHandlers;
    }

    public ArrayList<Beacon> getPendingConnectBeacons() {
        return this.beacons.getPendingConnect();
    }

    public long getScanInterval() {
        // -1 means initialize has not yet created the timer.
        if (scanTimer == null)
            return -1;
        return scanTimer.scanIntervalMs;
    }

    public void removeAllowedName(String name) {
        allowedNames.remove(name);
    }

    public void setDefaultDisplayName(String name) {
        defaultDisplayName = name;
    }

    /**
     * Returns silently when already scanning, when there is no adapter (initialize not yet run or
     * failed), or when the scan permission is missing; after the permission is granted, the caller
     * has to call this again.
     */
    public void startScan() {
        if (scanning)
            return;

        if (bluetoothAdapter == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_SCAN, 0);
                return;
            }
        }

        if (bluetoothAdapter.startLeScan(leScanCallback)) {
            scanning = true;
            Log.d("DalbenorLib", "启动BLE扫描成功！");
        } else {
            Log.d("DalbenorLib", "启动BLE扫描失败！");
        }
    }

    /**
     * If the permission check fails here, scanning stays true, so a later stopScan will try again.
     */
    public void stopScan() {
        if (!scanning)
            return;

        if (bluetoothAdapter == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_SCAN, 0);
                return;
            }
        }
        bluetoothAdapter.stopLeScan(leScanCallback);

        this.scanning = false;
        Log.d("DalbenorLib", "停止BLE扫描");
    }

    /**
     * Null names and duplicates are ignored, so the list holds each name once.
     */
    public void addAllowedName(String name) {
        if (name == null)
            return;

        if (allowedNames.contains(name))
            return;

        allowedNames.add(name);
    }

    public void removeFilter(iBeaconFilter filter) {
        this.filters.remove(filter);
    }

    /**
     * Unknown addresses are ignored. The beacon goes to Disconnecting before the gatt is told to
     * disconnect, and OnDisconnected runs even when the beacon never had a gatt.
     */
    public void disconnectBeacon(String address) {
        Beacon beacon = this.beacons.getBeacon(address);

        if (beacon == null)
            return;

        // Cleared first so the STATE_DISCONNECTED callback that follows gatt.disconnect() does not
        // see _needConnect and move the timer to CheckBluetoothOnOff.
        beacon._needConnect = false;

        beacon.updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Disconnecting);

        if (beacon._gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    // Returning here skips OnDisconnected, so the beacon stays in Disconnecting.
                    return;
                }
            }
            beacon._gatt.disconnect();
        }

        beacon.OnDisconnected();
        Log.d("DalbenorLib", "beacon断开了，BTClass.disconnectBeacon");
    }

    /**
     * Called from onServicesDiscovered: it finds the service and rx characteristic on the beacon's
     * gatt, enables local delivery of its notifications, then writes ENABLE_NOTIFICATION_VALUE to
     * the descriptor so the peripheral starts sending them. True means only that the descriptor
     * write was started.
     */
    boolean enableBeaconNotifications(String address) {
        try {
            Beacon beacon = this.beacons.getBeacon(address);
            if (beacon == null) {
                Log.d("DalbenorLib", "beacon 对象为空！！！");
                return false;
            }

            BluetoothGattService beaconUartService = beacon._gatt.getService(GattUuids.serviceUuid());
            if (beaconUartService == null) {
                Log.d("DalbenorLib", "beaconUartService 为空！！！");
                return false;
            }
            BluetoothGattCharacteristic rxChar = beaconUartService.getCharacteristic(GattUuids.rxUuid());
            if (rxChar == null) {
                Log.d("DalbenorLib", "rxChar 为空！！！");
                return false;
            }

            boolean result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return false;
                }
            }
            // setCharacteristicNotification alone only lets Android deliver notifications to
            // gattCallback; the descriptor write below is what asks the device to send them.
            beacon._gatt.setCharacteristicNotification(rxChar, true);
            BluetoothGattDescriptor desc = rxChar.getDescriptor(
                    GattUuids.commonUuid());
            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            result = beacon._gatt.writeDescriptor(desc);
            if (!result) {
                Log.d("DalbenorLib", "beacon._gatt.writeDescriptor(desc); 初始化写失败");
            }
            return result;
        } catch (Exception ex) {
            return false;
        }
    }

    public Beacon getBeacon(String address) {
        return this.beacons.getBeacon(address);
    }

    /**
     * An address the tracker does not know is reported as Disconnected rather than null.
     */
    public BeaconConnectStatus getConnectStatus(String address) {
        Beacon beacon = this.getBeacon(address);
        if (beacon == null)
            return BeaconConnectStatus.Disconnected;
        return beacon.getConnectStatus();
    }

    public long getScanWindow() {
        if (scanTimer == null)
            return -1;
        return scanTimer.scanWindowMs;
    }

    public boolean isBluetoothEnabled() {
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    public void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    /**
     * Duplicates are judged by the filter's equals, so an equal filter is not added twice.
     */
    public void addFilter(iBeaconFilter filter) {
        if (filter == null)
            return;

        if (this.filters.contains(filter))
            return;
        this.filters.add(filter);
    }

    public void setRemainingScanTime(long milliSeconds) {

        if (scanTimer == null )
            return;

        scanTimer.setRemainingScanMs(milliSeconds);
    }

    /**
     * Works only for beacons already in the tracker, whether found by scanning or added by
     * setNeedConnect. It returns true when connectGatt handed back a gatt; the connection itself
     * is confirmed later through gattCallback.
     */
    boolean connectBeacon(String address) {
        if (bluetoothAdapter == null)
            return false;

        Beacon beacon = this.beacons.getBeacon(address);

        if (beacon == null) {
            return false;
        }

        boolean result = false;
        try {

            // A beacon added by address alone has no device yet; getRemoteDevice throws for a
            // malformed address, which the catch below turns into false.
            if (beacon._device == null)
                beacon._device = bluetoothAdapter.getRemoteDevice(beacon._mac);

            if (beacon._device == null)
                return false;

            if (beacon._gatt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return false;
                    }
                }
                // The previous gatt is closed and dropped before a new connection, so each beacon
                // keeps a single client connection.
                beacon._gatt.close();
                beacon._gatt = null;
            }

            // autoConnect false asks for a direct connection attempt; all events for it arrive in
            // the shared gattCallback.
            BluetoothGatt gatt = beacon._device.connectGatt(DalbenorLib.getMainActivity(), false, gattCallback);

            if (gatt != null) {
                this.beacons.onConnecting(address, gatt);
                beacon._gatt = gatt;
            } else {
                // A null gatt is handled as a failed connection, which schedules extra scanning.
                handleConnectFailure(beacon._mac);
            }
            result = (gatt != null);

        } catch (Exception ex) {
            Log.d("DalbenorLib", ex.getMessage() == null ? "" : ex.getMessage());
        }

        return result;
    }

    public Beacon removeBeacon(String address) {
        return this.beacons.removeBeacon(address);
    }

    /**
     * Only positive amounts are added, and only while remainingScanMs is not negative: 2000 plus
     * 500 becomes 2500, while -1 stays -1.
     */
    public void addScanTime(long milliSeconds) {
        if (scanTimer == null)
            return;

        if (milliSeconds > 0)
            if (scanTimer.remainingScanMs >= 0)
                scanTimer.remainingScanMs += milliSeconds;
    }

    /**
     * Runs for each advertisement delivered by leScanCallback. Steps: reject a missing device,
     * record or address; nudge the timer for beacons waiting to connect; drop weak signals; apply
     * allowed and blocked names, then the filters; finally hand the raw record to the tracker.
     */
    void onScanResult(BluetoothDevice device, int _rssi, byte[] _scanRecord) {

        if (device == null || _scanRecord == null)
            return;

        // On S and later, device.getName below needs BLUETOOTH_CONNECT, so this check comes before
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return;
            }
        }

        String name = device.getName();
        String address = device.getAddress();

        if (address == null || address.isEmpty())
            return;

        Beacon beacon = this.beacons.getBeacon(address);
        if (beacon != null) {
            // This check runs before the RSSI and name filters. A beacon waiting to connect, or
            // whose address writeQueue holds, still moves the timer to Connect even when its
            // advertisement is filtered out below.
            if (beacon._needConnect || this.writeQueue.hasAddress(address)) {
                scanTimer.setState(ScanStateTask.TimerAction.Connect, false);
            }
        }

        //弱信号过滤
        if (_rssi < rssiThreshold) {
            // With the default -99, a reading of -100 returns here and one of -99 continues.
            return;
        }

        // getName can return null; item.equals(null) is false, so an unnamed device gets through
        // only while allowedNames is empty.
        boolean inAllowedNames = false;
        if (!allowedNames.isEmpty()) {
            for (String item : allowedNames) {
                if (item.equals(name)) {
                    inAllowedNames = true;
                    break;
                }
            }
        }

        // The block list is applied before the allowed check is used, so a name in both lists is
        // dropped.
        if (!blockedNames.isEmpty()) {
            for (String item : blockedNames) {
                if (item.equals(name))
                    return;
            }
        }

        if (!inAllowedNames && !allowedNames.isEmpty())
            return;

        // With filters set, an advertisement whose iBeacon data matches none of them is dropped.
        if (!filters.isEmpty()) {
            // A temporary Beacon is parsed only to test the filters; the tracker receives the raw
            // record and does its own handling.
            Beacon parsed = new Beacon(address);
            parsed.setScanDataAndSplitToItems(_scanRecord);
            boolean inFilters = false;
            for (iBeaconFilter item : filters) {
                if (item.match(parsed)) {
                    inFilters = true;
                    break;
                }
            }
            if (!inFilters)
                return;
        }

        this.beacons.onScanResult(address, device, _rssi, _scanRecord);
    }

    /**
     * Both values are stored as given, with no check of range or of window against interval.
     */
    public void setScanTimes(long scanWindowMs, long scanIntervalMs) {
        if (scanTimer == null)
            return;
        scanTimer.scanWindowMs = scanWindowMs;
        scanTimer.scanIntervalMs = scanIntervalMs;
    }

    // endregion

    // region init

    public boolean initialize(int readRssiEvery) {

        // Steps run in order: manager, adapter, write queue, timer, and each is created only if
        // still null. A missing manager or adapter, or any exception, shows a long toast and
        // returns false. readRssiEvery takes effect only when the timer is created here; later
        // changes go through setReadRssiEvery.
        boolean result = true;

        if (bluetoothManager != null)
            return result;

        try {

            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) DalbenorLib.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    Toast.makeText(DalbenorLib.getMainActivity(), "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    Toast.makeText(DalbenorLib.getMainActivity(), "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            // Created before the timer starts; onScanResult calls writeQueue.hasAddress for
            // tracked beacons.
            if (writeQueue == null) {
                writeQueue = new PendingWriteQueue();
                writeQueue.setController(this);
            }

            if (scanTimer == null) {
                scanTimer = new ScanStateTask();
                // The same field that setReadRssiEvery changes later.
                scanTimer.readRssiEvery = readRssiEvery;
                scanTimer.start(this);
            }

        } catch (Exception ex) {

            Log.d("DalbenorLib", ex.getMessage() == null ? "" : ex.getMessage());
            result = false;
            Toast.makeText(DalbenorLib.getMainActivity(), "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!", Toast.LENGTH_LONG).show();
        }

        return result;
    }

    // endregion

    // region Parameters
    boolean sendBytesToBeacon(String address, byte[] data) {
        // Writes data to the tx characteristic of the beacon's gatt and returns only whether the
        // write was started. Android's GATT client refuses a new operation while another on the
        // same gatt is still pending. When the write completes, onCharacteristicWrite reports it
        // to the handlers.
        try {

            Beacon beacon = this.beacons.getBeacon(address);
            if (beacon == null) {
                Log.d("DalbenorLib", "找不到Beacon，所以发送数据失败！");
                return false;
            }

            BluetoothGattService service = beacon._gatt.getService(GattUuids.serviceUuid());
            if (service == null) {
                Log.d("DalbenorLib", "Beacon不支持Uart服务，发送数据失败");
                return false;
            }
            BluetoothGattCharacteristic txChar = service.getCharacteristic(GattUuids.txUuid());
            if (txChar == null) {
                Log.d("DalbenorLib", "Beacon不支持CHAR_RX，发送数据失败");
                return false;
            }

            txChar.setValue(data);

            boolean status;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return false;
                }
            }
            status = beacon._gatt.writeCharacteristic(txChar);
            if (status == false) {
                Log.d("DalbenorLib", "写Chara--失败");
            } else {
                Log.d("DalbenorLib", "写Chara--成功");
            }

            return status;

        } catch (Exception ex) {
            Log.d("DalbenorLib", "sendBytesToBeacon: 异常 ==> " + ex.getMessage());
            return false;
        }
    }

    /**
     * The bytes are decoded as UTF-8, with malformed sequences replaced, and both forms are posted
     * to the main looper so handlers run on the UI thread; UTF-8 is a standard charset, so the
     * catch is not reached in practice.
     */
    void dispatchDataSentToBeacon(String address, byte[] data) {
        if (data == null)
            return;
        try {
            String dataUtf8 = new String(data, "UTF-8");
            new Handler(Looper.getMainLooper()).post(() -> {
                for (OnBeaconEventHandler handler : eventHandlers)
                    handler.onDataSentToBeacon(address, data, dataUtf8);
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * listen true adds the handler once; false removes it, and removing one that is not registered
     * does nothing.
     */
    public void registerEventHandler(OnBeaconEventHandler handler, boolean listen) {
        if (listen) {
            if (!eventHandlers.contains(handler))
                eventHandlers.add(handler);
        } else {
            eventHandlers.remove(handler);
        }
    }

    /**
     * Called when connectGatt returns null. It passes twice one full window plus interval to
     * BT.appendScanTimeLength: with a 1000 ms window and a 4000 ms interval that is 10000 ms, then
     * calls BT.forceScanNow.
     */
    void handleConnectFailure(String address) {

        Log.d("DalbenorLib", "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt，SDK里自动申请一个扫描周期 => " + address);

        if (scanTimer == null)
            return;

        BT.appendScanTimeLength((scanTimer.scanWindowMs + scanTimer.scanIntervalMs) * 2);
        BT.forceScanNow();
    }

    /**
     * Same decoding and main-thread posting as dispatchDataSentToBeacon, but for data arriving
     * from a beacon.
     */
    void dispatchBeaconData(String address, byte[] data) {
        if (data == null)
            return;
        try {
            String dataUtf8 = new String(data, "UTF-8");
            new Handler(Looper.getMainLooper()).post(() -> {
                for (OnBeaconEventHandler handler : eventHandlers)
                    handler.onBeaconData(address, data, dataUtf8);
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards every advertisement from the deprecated startLeScan API to onScanResult.
     */
    BluetoothAdapter.LeScanCallback leScanCallback = (BluetoothDevice device, int rssi, byte[] scanRecord) -> onScanResult(device, rssi, scanRecord);

    /**
     * One callback object serves every connection; each method finds its beacon by the address of
     * gatt's device.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Second stage of a connection: the tracker marks the beacon connected only after
        // discovery succeeded and enableBeaconNotifications started the descriptor write;
        // otherwise it is marked disconnected.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            Beacon beacon = beacons.getBeacon(gatt.getDevice().getAddress());
            if (beacon == null)
                return;
            beacon._gatt = gatt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (enableBeaconNotifications(address)) {
                    beacons.onConnected(address, gatt);
                } else {
                    beacons.onDisconnected(address);
                    Log.d("DalbenorLib", "Beacon断开了，enableBeaconTXNotification 失败");
                }
            } else {
                Log.d("DalbenorLib", "Beacon断开了，onServicesDiscovered返回失败");
                beacons.onDisconnected(address);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothGatt.STATE_CONNECTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return;
                    }
                }

                // A false return is only logged, so no onServicesDiscovered will follow for this
                // attempt.
                boolean discoveryStarted = gatt.discoverServices();
                if (!discoveryStarted) {
                    Log.d("DalbenorLib", "调用gatt.discoverServices()返回失败");
                }

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // The tracker is updated first; if the beacon still wants a connection, the timer
                // is moved to CheckBluetoothOnOff.
                beacons.onDisconnected(address);
                Log.d("DalbenorLib", "beacon断开了，BTClass.onConnectionStateChange");
                Beacon beacon = beacons.getBeacon(address);
                if (beacon != null) {
                    if (beacon._needConnect) {
                        scanTimer.setState(ScanStateTask.TimerAction.CheckBluetoothOnOff, false);
                    }
                }
            }
            // Any non-success status, whatever the new state, extends scanning by the same 2 ×
            // (window + interval) as handleConnectFailure.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BT.appendScanTimeLength((scanTimer.scanWindowMs + scanTimer.scanIntervalMs) * 2);
            }
        }

        // Only notifications from the rx characteristic reach the handlers; other characteristics
        // are ignored.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(GattUuids.rxUuid())) {
                dispatchBeaconData(address, characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            String address = gatt.getDevice().getAddress();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                UUID uuid = characteristic.getUuid();
                if (uuid.equals(GattUuids.rxUuid())) {
                    dispatchBeaconData(gatt.getDevice().getAddress(), characteristic.getValue());
                }
            } else {
                Log.d("DalbenorLib", "失败：手机主动读取Beacon数据失败：Beacon(" + address + ")");
            }
        }

        // Only successful writes to the tx characteristic are reported; characteristic.getValue
        // still holds the bytes set in sendBytesToBeacon, so handlers receive what was sent.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
                Log.d("DalbenorLib", "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                String uuidString = characteristic.getUuid().toString();
                if (uuidString.equals(GattUuids.txUuid().toString())) {
                    String address = gatt.getDevice().getAddress();
                    dispatchDataSentToBeacon(address, characteristic.getValue());
                }
            }
        }

        // The status is not checked; any reported value goes to the beacon, which raises an event
        // only if the RSSI changed.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String address = gatt.getDevice().getAddress();
            Beacon beacon = beacons.getBeacon(address);
            if (beacon != null)
                beacon.updateRssi_raiseEventIfChanged(rssi);
        }
    };

    /**
     * Opened at most once by startGattServer and never closed in this class.
     */
    BluetoothGattServer gattServer;

    /**
     * Opens a GATT server on the phone and adds a primary service with a tx characteristic that
     * allows write-without-response and notify. Once gattServer is set, later calls return true
     * without adding anything.
     */
    boolean startGattServer() {

        if (gattServer == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return false;
                }
            }

            gattServer = bluetoothManager.openGattServer(DalbenorLib.getMainActivity(), gattServerCallback);
            if (gattServer == null) {
                Log.d("DalbenorLib", "open Gatt Server failed! XXX");
                return false;
            }

            // Blocks the calling thread for 100 ms before the service is built and added.
            ThreadHelper.sleep(100);

            BluetoothGattCharacteristic txChar = new BluetoothGattCharacteristic(
                    GattUuids.txUuid(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE
            );

            BluetoothGattService txSvc = new BluetoothGattService(GattUuids.serviceUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);

            boolean res = txSvc.addCharacteristic(txChar);
            if (!res) {
                Log.d("DalbenorLib", "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
                return false;
            }

            // True means only that the request was accepted; the result is reported to
            // onServiceAdded, which does nothing here.
            res = gattServer.addService(txSvc);
            if (!res) {
                Log.d("DalbenorLib", "失败了 ==> _gattMobile.addService(mobileUartSvc)");
                return false;
            }
            Log.d("DalbenorLib", "成功 ==> 给手机Gatt添加Uart服务");
            return true;
        } else {
            Log.d("DalbenorLib", "已经给手机Gatt添加过Uart服务，直接返回，避免重复添加！");
            return true;
        }
    }

    /**
     * Every override has an empty body, so connection changes, reads and writes on the local
     * server are ignored.
     */
    BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded,
                                                 int offset, byte[] value) {


        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {

        }


        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {

        }
    };
    // endregion

    void enableRssiSmoothing(boolean enabled, float[] rssiFactors) {
        // Passes the flag and the factors straight to the smoother.
        if (rssiSmoother == null)
            return;
        rssiSmoother.enable(enabled, rssiFactors);
    }

    public void setReadRssiEvery(int readRssiEvery) {
        if (scanTimer == null)
            return;
        // Overwrites the value initialize set when it created the timer.
        scanTimer.readRssiEvery = readRssiEvery;
    }

    /**
     * An unknown address gets a new Beacon in the tracker, so a device can be marked for
     * connection before it has been scanned; onScanResult then sees _needConnect and moves the
     * timer to Connect.
     */
    public void setNeedConnect(String address, boolean needConnect) {
        Beacon beacon;
        if (beacons.getBeacon(address) != null) {
            beacon = beacons.getBeacon(address);
        } else {
            beacon = new Beacon(address);
            beacons.addBeacon(beacon);
        }

        beacon._needConnect = needConnect;

        // Turning the flag off also goes through disconnectBeacon, which sets Disconnecting again
        // and tears down any gatt.
        if (!needConnect) {

            beacon.updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Disconnecting);
            disconnectBeacon(address);
        }
    }

    /**
     * The string is encoded as UTF-8; a null string throws inside the try and gives false.
     */
    boolean sendStringToBeacon(String address, String data) {
        boolean status = false;
        try {
            status = sendBytesToBeacon(address, data.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }
}
