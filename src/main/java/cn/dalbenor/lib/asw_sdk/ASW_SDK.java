/*
 * Drives one vibrating Bluetooth device through the shared BT scanner, and initModule must run
 * first because it creates the scanner and subscribes this object to beacon events.
 * startRegisterDevice opens a scan, and the first scanned beacon strong enough becomes the
 * registered device, whose MAC the later calls use. startWork asks the scanner to keep that device
 * connected, and the command methods queue bytes for it only while it is connected. Data and RSSI
 * callbacks from that MAC, and connect-status changes, become the SDK's own events for every
 * listener added with listenModuleEvent.
 */
package cn.dalbenor.lib.asw_sdk;

import android.app.Activity;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.Beacon;
import cn.dalbenor.lib.bluetooth.BeaconConnectStatus;
import cn.dalbenor.lib.bluetooth.BeaconScanEvent;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import java.util.ArrayList;

public class ASW_SDK implements OnBeaconEventHandler {
    public int get_registerDeviceRssiThrehold () {
        return this._registerDeviceRssiThrehold;
    }

    /**
     * Returns false without sending when not connected. The version is not returned here: any
     * incoming text starting with Ver= reaches listeners through onBeaconData.
     */
    public boolean getDeviceFirmwareVersion() {
        boolean ret = false;
        do {
            if (!isDeviceConnected()) {
                break;
            }
            byte[] bytes = {(byte)'V', (byte)'e', (byte)'r', (byte)'=', (byte)'?'};
            BT.appendDataToSend(this._registerDeviceMac,bytes);
            ret = true;
        } while (false);
        return ret;
    }

    public void initModule(Activity ctx) {
        // BT.init builds the scanner only on its first call, so later calls keep these timeouts:
        // RSSI read every 1000 ms, and out of range after 4000 ms unseen.
        BT.init(1000, 4000);
        BT.addScanFilter_beaconNameEqual("ASnore-W");
        BT.listenBeaconEvent(this, true);
        this._status = SdkState.None;
    }

    /**
     * True only when a device is registered, the scanner knows its MAC and its status is
     * Connected. Connecting and Disconnecting count as not connected.
     */
    public boolean isDeviceConnected() {
        boolean ret = false;

        do {
            if (this._registerDeviceMac == null) {
                break;
            }
            Beacon beacon = BT.getBeacon(this._registerDeviceMac);
            if (beacon == null) {
                break;
            }
            ret = (beacon.getConnectStatus() == BeaconConnectStatus.Connected);
        } while (false);
        return ret;
    }

    /**
     * A null listener is ignored. Adding compares by identity, so one object is stored once, while
     * removal goes through ArrayList.remove, which matches by equals.
     */
    public void listenModuleEvent(OnASWSDKEventHandler listener, boolean isListen) {
        do {
            if(listener == null)
            {
                break;
            }
            if(isListen)
            {
                boolean canAdd = true;
                for(OnASWSDKEventHandler item : this._ASWSDKEventHandlers)
                {
                    if(item == listener)
                    {
                        canAdd = false;
                        break;
                    }
                }
                if(canAdd)
                {
                    this._ASWSDKEventHandlers.add(listener);
                }
            }
            else
            {
                this._ASWSDKEventHandlers.remove(listener);
            }
        } while(false);
    }

    @Override
    public void onBeaconConnectStatusChanged(String beaconMac, BeaconConnectStatus oldStatus, BeaconConnectStatus newStatus) {
        // Only Connected and Disconnected reach listeners, and the events carry the registered MAC
        // rather than beaconMac.
        for(OnASWSDKEventHandler item : this._ASWSDKEventHandlers)
        {
            if(newStatus == BeaconConnectStatus.Connected)
            {
                item.onDeviceConnected(this._registerDeviceMac);
            }
            else if(newStatus == BeaconConnectStatus.Disconnected)
            {
                item.onDeviceDisconnected(this._registerDeviceMac);
            }
        }
    }

    @Override
    public void onBeaconData(String beaconMac, byte[] data, String strData) {
        do {
            // While nothing is registered the MAC field is null, and equalsIgnoreCase(null) is
            // false, so all data is dropped.
            if (!beaconMac.equalsIgnoreCase(this._registerDeviceMac)) {
                break;
            }
            if (strData.equals("V")) {
                for (OnASWSDKEventHandler item : this._ASWSDKEventHandlers) {
                    item.onDeviceVibrating(this._registerDeviceMac);
                }
            } else if (strData.equals("O")) {
                // Clears the need-connect flag that startWork set, before listeners hear that the
                // device is turning off.
                BT.setNeedConnect(this._registerDeviceMac, false);
                for (OnASWSDKEventHandler item : this._ASWSDKEventHandlers) {
                    item.onDeviceTurningOff(this._registerDeviceMac);
                }
            }
            else if(strData.startsWith("Ver="))
            {
                // Strips the four-character prefix, so Ver=1.2 reaches listeners as 1.2.
                strData = strData.substring(4);
                for (OnASWSDKEventHandler item : this._ASWSDKEventHandlers) {
                    item.onDeviceFirmwareVersion(this._registerDeviceMac, strData);
                }
            }
        } while (false);
    }

    @Override
    public void onBeaconRssiChanged(String beaconMac, int oldRssi, int newRssi) {
        // Only the registered device's RSSI is passed on, as with its data.
        if (!beaconMac.equalsIgnoreCase(this._registerDeviceMac))
            return;
        for(OnASWSDKEventHandler item : this._ASWSDKEventHandlers)
        {
            item.onDeviceRssiChanged(this._registerDeviceMac, newRssi);
        }
    }

    @Override
    public void onBeaconScanEvent(BeaconScanEvent pScanEvent) {
        do
        {
            // Registration takes the first event that passes all three checks. With the default
            // threshold of -50, a beacon at -45 registers and one at -60 is skipped.
            if(this._status != SdkState.Registering) {
                break;
            }
            if (!pScanEvent.isScanned) {
                break;
            }
            if (pScanEvent.beacon.getRssiNew() < this._registerDeviceRssiThrehold) {
                break;
            }
            // The MAC is stored before stopRegisterDevice leaves Registering, so no later scan
            // event can replace it.
            this._registerDeviceMac = pScanEvent.beaconMac;
            stopRegisterDevice();
            for (OnASWSDKEventHandler item : this._ASWSDKEventHandlers) {
                item.onDeviceRegistered(this._registerDeviceMac);
            }
        }while (false);
    }

    @Override
    public void onDataSentToBeacon(String beaconMac, byte[] data, String strData) {

    }

    public void set_registerDeviceRssiThrehold (int value) {
        _registerDeviceRssiThrehold = value;
    }

    public void startRegisterDevice() {
        // Forgets any earlier device, so commands fail until a new one registers. The scan then
        // runs for 600000 ms, which is ten minutes.
        this._registerDeviceMac = null;
        BT.setScanTimeLength(600 * 1000);
        this._status = SdkState.Registering;
    }

    /**
     * Packs each value as two bytes, high byte first, into a six-byte command. Level 300 becomes 1
     * and 44, since 1*256+44 = 300. The byte cast keeps only the low eight bits of each quotient,
     * so only 0..65535 fits.
     */
    public boolean startVibrate(int level, int onTime, int offTime) {
        boolean ret = false;

        do {
            if (!isDeviceConnected()) {
                break;
            }
            byte[] bytes = new byte[6];
            bytes[0] = (byte) (level / 256);
            bytes[1] = (byte) (level % 256);
            bytes[2] = (byte) (onTime / 256);
            bytes[3] = (byte) (onTime % 256);
            bytes[4] = (byte) (offTime / 256);
            bytes[5] = (byte) (offTime % 256);
            BT.appendDataToSend(this._registerDeviceMac, bytes);
            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Needs a registration but not a connection, and returns false when nothing is registered.
     */
    public boolean startWork() {
        boolean ret = false;

        do {
            if (this._registerDeviceMac == null) {
                break;
            }
            BT.setNeedConnect(this._registerDeviceMac, true);
            this._status = SdkState.Working;
            ret = true;
        } while (false);

        return ret;
    }

    public void stopRegisterDevice() {
        BT.setScanTimeLength(0);
        this._status = SdkState.None;
    }

    public boolean stopVibrate() {
        boolean ret = false;

        do {
            if (!isDeviceConnected()) {
                break;
            }
            byte[] bytes = new byte[6];
            bytes[0] = (byte) 0;
            bytes[1] = (byte) 0;
            bytes[2] = (byte) 0;
            bytes[3] = (byte) 0;
            bytes[4] = (byte) 0;
            bytes[5] = (byte) 0;
            BT.appendDataToSend(this._registerDeviceMac, bytes);
            ret = true;
        } while (false);

        return ret;
    }

    public void stopWork() {
        // Keeps the registration, so startWork can run again without registering anew.
        if(this._registerDeviceMac != null) {
            BT.setNeedConnect(this._registerDeviceMac, false);
        }
        this._status = SdkState.None;
    }

    public boolean turnOffDeivce() {
        boolean ret = false;

        do {
            if (!isDeviceConnected()) {
                break;
            }
            byte[] bytes = new byte[1];
            bytes[0] = (byte)0;
            BT.appendDataToSend(this._registerDeviceMac, bytes);
            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Registration RSSI floor in dBm; a higher value needs a stronger signal.
     */
    int _registerDeviceRssiThrehold = -50;
    String _registerDeviceMac = null;

    SdkState _status = SdkState.None;

    ArrayList<OnASWSDKEventHandler> _ASWSDKEventHandlers = new ArrayList<>();
}
