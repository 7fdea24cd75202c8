/*
 * Holds what is known about one beacon: its last advertising packet, values parsed from it as
 * iBeacon or Eddystone, RSSI readings, scan timing and connection state. New scan data, scan
 * times, RSSI readings and connect states come in through its setter and update methods. The RSSI
 * and status updates post change events to the main thread for the handlers registered through BT.
 * OnDisconnected raises the disconnect event at once and closes the GATT link shortly after. On
 * Android 12 and later, reading the device name needs BLUETOOTH_CONNECT, which is requested when
 * missing.
 */
package cn.dalbenor.lib.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.ConvertEx;
import cn.dalbenor.lib.DalbenorLib;
import cn.dalbenor.lib.util.PermissionHelper;

import java.util.ArrayList;

public class Beacon implements Comparable<Beacon>{
    private byte[] _scannedData = null;
    private final ArrayList<ArrayList<Byte>> _scannedData_items = new ArrayList<>();
    private int _txPower;
    public String _mac = null;
    public String _name = null;
    public int _batteryPercent = 0;// 0..100
    public int _companyID;
    public String _uuid;
    public int _major;
    public int _minor;
    public String _uidNamespace;
    public String _uidInstance;
    public String _url;
    public String _urlType;
    public byte _rssiAtOneMeter = 60;
    public int _rssiOld = -255;
    /**
     * -255 means no reading yet; isScannedNow tests for it.
     */
    public int _rssiNew = -255;
    public int _rssiRawValueNow = -255;
    public volatile boolean _needConnect = false;

    public long _timeOfCurrentConnectStatus = 0;
    public long _timeTickWhenUpdateRssi = 0;
    public boolean _isBeaconInScanningRange = false;



    BluetoothDevice _device = null;
    BluetoothGatt _gatt = null;
    private volatile BeaconConnectStatus _oldConnectStatus = BeaconConnectStatus.Disconnected;
    private volatile BeaconConnectStatus _currentConnectStatus = BeaconConnectStatus.Disconnected;

    /**
     * Starts at construction time, so the first gap is measured from when this object was made.
     */
    private long _lastScannedTime_ms = System.currentTimeMillis();
    /**
     * The smallest gap between scans seen so far. Any real gap of 20 ms or more is below the
     * 1000000 ms start value.
     */
    private long _interval_ms = 1000000;
    public boolean _hasIBeaconData = false;
    public boolean _hasEddystoneData = false;

    public int _appMeasuredRssi = -255;
    public float _temperatureOfIC = -255;

    //methods
    public Beacon(String mac)
    {
        this._mac = mac;
    }

    @SuppressLint("MissingPermission")
    public void OnDisconnected() {
        _timeTickWhenUpdateRssi = 0;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            do {
                if (_gatt == null) {
                    break;
                }
                // leave the gatt alone while a new connection is being made
                BeaconConnectStatus status = getConnectStatus();
                if (status == BeaconConnectStatus.Connecting) {
                    break;
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        break;
                    }
                }

                if (_gatt != null) {
                    _gatt.close();
                    _gatt = null;
                }
            } while (false);
        }, 100);

        updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus.Disconnected);
    }

    public int getAverageRssi()
    {
        // Integer mean, truncated toward zero: -60 and -71 give -65.
        return (_rssiNew + _rssiOld) / 2;
    }

    public BeaconConnectStatus getConnectStatus()
    {
        return this._currentConnectStatus;
    }

    public BeaconConnectStatus getConnectStatusOld()
    {
        return this._oldConnectStatus;
    }

    @SuppressLint("MissingPermission")
    public String getDeviceAdvertisingName() {
        String ret = "";

        do{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                    return ret;
                }
            }

            if (this._device == null) {
                break;
            }
            String name = this._device.getName();
            if (name == null) {
                break;
            }
            if (name != this._name) {
                this._name = name;
            }
        } while (false);

        if (this._name != null) {
            ret = this._name;
        }
        return ret;
    }

    public long getInterval_ms() {
        return this._interval_ms;
    }

    public byte[] getManufactureData() {
        // 0xFF is the manufacturer specific data AD type
        return ParseLeAdvData.adv_report_parse((short) 255, _scannedData);
    }

    public long getNotScannedTimeLength_ms() {
        return System.currentTimeMillis() - this._lastScannedTime_ms;
    }

    public int getRssiNew() {
        return this._rssiNew;
    }

    public int getRssiOld() {
        return this._rssiOld;
    }

    public int getRssiRawValueNow()
    {
        return this._rssiRawValueNow;
    }

    /**
     * Returns the first AD item of type 0x16 (service data), with its length and type bytes still
     * in front. Items shorter than two bytes are skipped.
     */
    public byte[] getServiceData() {
        ArrayList<Byte> itemData = null;
        synchronized (this._scannedData_items)
        {
            for (ArrayList<Byte> item : this._scannedData_items) {
                if (item.size() < 2) {
                    continue;
                }
                byte b = item.get(1);
                if (b == 0x16) {
                    itemData = item;
                    break;
                }
            }
        }

        return ConvertEx.ByteList_To_byteArray(itemData);
    }

    public long getTime_ofCurrentConnectStatus() {
        return this._timeOfCurrentConnectStatus;
    }

    public long getTimeLength_ofCurrentConnectStatus_ms() {
        return System.currentTimeMillis() - this._timeOfCurrentConnectStatus;
    }

    public boolean isBeaconInScanningRange()
    {
        return this._isBeaconInScanningRange;
    }

    public boolean isConnectable() {
        return true;
    }

    public boolean isScannedNow() {
        return _rssiNew != -255;
    }

    void setScanDataAndSplitToItems(byte[] value) {
        // value must not be null, since the split reads its length. The split must run before the
        // iBeacon parser, which reads the items, while the Eddystone parser reads the raw bytes.
        this._scannedData = value;
        splitScannedDataToItems();
        this._hasIBeaconData = tryParseData_as_iBeacon();
        this._hasEddystoneData = tryParseData_as_Eddystone();
    }

    void splitScannedDataToItems()
    {
        synchronized (this._scannedData_items)
        {
            this._scannedData_items.clear();
            for(int i = 0; i < this._scannedData.length;)
            {
                // Each item is a length byte plus that many bytes, and the stored item keeps the
                // length byte. A zero length, or an item that would run past the end, stops the
                // loop. With 10 bytes and lengths 2 then 6, the items take bytes 0..2 and 3..9.
                int itemLength = this._scannedData[i] & 0xff;
                if(itemLength == 0 || i + itemLength >= this._scannedData.length)
                {
                    break;
                }

                ArrayList<Byte> dataList = new ArrayList<>();
                for(int j = 0; j < itemLength + 1; j++)
                {
                    dataList.add(this._scannedData[i]);
                    i++;
                }
                this._scannedData_items.add(dataList);
            }
        }
    }

    boolean tryParseData_as_Eddystone() {
        boolean ret = false;
        do {
            // Index 11 holds the frame type, so 12 bytes are needed. The prefix must be flags 02
            // 01 06, the UUID list 03 03 AA FE, then service data (0x16) for AA FE; its length at
            // index 7 is not checked.
            if (_scannedData == null || _scannedData.length < 12) {
                break;
            }
            if (!(_scannedData[0] == 2 &&
                    _scannedData[1] == 1 &&
                    _scannedData[2] == 6 &&
                    _scannedData[3] == 3 &&
                    _scannedData[4] == 3 &&
                    _scannedData[5] == (byte)0xaa &&
                    _scannedData[6] == (byte)0xfe &&
                    _scannedData[8] == 0x16 &&
                    _scannedData[9] == (byte)0xaa &&
                    _scannedData[10] == (byte)0xfe
            )) {
                break;
            }
            // A matching prefix counts as Eddystone even when the frame type matches neither case
            // below.
            ret = true;
            switch (_scannedData[11]) {
                // The namespace is 10 bytes at 13 and the instance is 6 bytes at 23, so 29 bytes
                // are needed.
                case 0: {
                    _uidNamespace = "";
                    _uidInstance = "";
                    if (_scannedData.length < 29) {
                        break;
                    }
                    _uidNamespace = ConvertEx.bytes_to_hexString(_scannedData, 13, 10, false, null);
                    _uidInstance = ConvertEx.bytes_to_hexString(_scannedData, 23, 6, false, null);
                }
                break;
                // Index 12 is read as a signed byte. A scheme byte other than 1 or 2 leaves
                // _urlType as it was.
                case 0x10: {
                    if (_scannedData.length < 14) {
                        break;
                    }
                    _url = ConvertEx.byteArray_to_charString_1byte1Char(_scannedData, 14).trim();
                    _appMeasuredRssi = _scannedData[12];
                    if (_scannedData[13] == 1) {
                        _urlType = "https";
                    }
                    else if (_scannedData[13] == 2) {
                        _urlType = "http";
                    }
                }
                break;
            }
        } while (false);
        return ret;
    }

    @SuppressLint("MissingPermission")
    boolean tryParseData_as_iBeacon() {
        boolean ret = false;
        do {
            if (_device != null)
            {
                // The MAC and name are refreshed on every parse, before any item is checked.
                _mac = _device.getAddress();

                // Only the name needs the permission; without it the iBeacon data is still read.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ActivityCompat.checkSelfPermission(DalbenorLib.getMainActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.requestPermission(Manifest.permission.BLUETOOTH_CONNECT, 0);
                } else {
                    _name = _device.getName();
                }
            }

            for (ArrayList<Byte> item : _scannedData_items) {
                // Needs a length of at least 26, so index 26, the last one read, exists, and type
                // 0xFF (manufacturer data).
                if (ConvertEx.byte_to_int_0_255(item.get(0)) < 26) {
                    continue;
                }
                if (ConvertEx.byte_to_int_0_255(item.get(1)) != 0xff) {
                    continue;
                }

                // Little-endian: 0x34 then 0x12 give 0x1234. It is stored before the 2, 21 check,
                // so it can come from an item that is then skipped.
                _companyID = ConvertEx.byte_to_int_0_255(item.get(2)) + ConvertEx.byte_to_int_0_255(item.get(3)) * 256;
                if (item.get(4)  != 2 ||
                    item.get(5)  != 21
                )
                {
                    continue;
                }

                _uuid = ConvertEx.ByteList_to_hexString(item, 6, 16, false, null);
                // 32 hex digits are split 8-4-4-4-12.
                _uuid = _uuid.substring(0,  8) + '-' +
                        _uuid.substring(8, 12) + '-' +
                        _uuid.substring(12,16) + '-' +
                        _uuid.substring(16,20) + '-' +
                        _uuid.substring(20,32);
                // Big-endian, unlike the company ID: 0x01 0x02 gives 258.
                _major = ConvertEx.byte_to_int_0_255(item.get(22)) * 256 +
                         ConvertEx.byte_to_int_0_255(item.get(23));
                _minor = ConvertEx.byte_to_int_0_255(item.get(24)) * 256 +
                         ConvertEx.byte_to_int_0_255(item.get(25));
                // Signed, so a raw 0xC5 is stored as -59.
                _txPower = item.get(26);
                ret = true;
                break;
            }
        } while (false);
        return ret;
    }

    public BeaconConnectStatus updateConnectStatus_raiseEventIfChanged(BeaconConnectStatus newStatus) {
        do {
            if (newStatus == _currentConnectStatus) {
                break;
            }

            _oldConnectStatus = _currentConnectStatus;
            _currentConnectStatus = newStatus;
            _timeOfCurrentConnectStatus = System.currentTimeMillis();
            // The posted code carries the values of this change, even if another change comes
            // before it runs. When nothing changed, the method returns the old status from the
            // previous change.
            final BeaconConnectStatus oldStatus = _oldConnectStatus;
            new Handler(Looper.getMainLooper()).post(() ->
            {
                // Handlers are looked up when this runs, not when the status changed.
                for(OnBeaconEventHandler item : BT.getBeaconEventHandlers())
                {
                    item.onBeaconConnectStatusChanged(_mac, oldStatus, newStatus);
                }
            });
        } while (false);
        return _oldConnectStatus;
    }

    public void updateLatestScannedTime(long time) {
        long interval_ms = time - this._lastScannedTime_ms;
        // Gaps under 20 ms never change the interval, and other gaps can only lower it. The scan
        // time is stored either way.
        if (interval_ms >= 20 && interval_ms < this._interval_ms) {
            this._interval_ms = interval_ms;
        }
        this._lastScannedTime_ms = time;
    }

    public void updateRssi_raiseEventIfChanged(int newRssi) {
        do {
            this._rssiRawValueNow = newRssi;
            this._timeTickWhenUpdateRssi = System.currentTimeMillis();
            // The raw value is stored before smoothing, so the raw and new values can differ.
            if (BT.isRssiSmootherEnabled()) {
                newRssi = BT._bt.rssiSmoother.smooth(this._mac, newRssi);
            }
            this._rssiOld = this._rssiNew;
            this._rssiNew = newRssi;

            // Old and new shift on every call, but an event is posted only on a change.
            if (_rssiOld == _rssiNew) {
                break;
            }

            final int rssiOld = _rssiOld, rssiNew = _rssiNew;
            new Handler(Looper.getMainLooper()).post(() ->
            {
                for(OnBeaconEventHandler item : BT.getBeaconEventHandlers())
                {
                    item.onBeaconRssiChanged(_mac, rssiOld, rssiNew);
                }
            });
        } while (false);
    }

    @Override
    public int compareTo(Beacon beacon) {
        // Ascending by newest RSSI, so sorting puts the strongest beacon last; -80 against -60
        // gives -20.
        return getRssiNew() - beacon.getRssiNew();
    }
}
