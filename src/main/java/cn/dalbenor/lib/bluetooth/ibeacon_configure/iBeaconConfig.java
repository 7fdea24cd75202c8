/*
 * Configures one beacon per call to run, which stores the task and handler and registers this
 * object for beacon events. If the beacon is already connected, the parameter packets are queued
 * at once; otherwise a scan starts. When the scan reports the target MAC, scanning stops and a
 * connection is requested, and the later Connected status triggers the send. When the beacon
 * answers with the saved flag, the connect request, listener and scan are released and the handler
 * hears success.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.BeaconConnectStatus;
import cn.dalbenor.lib.bluetooth.BeaconScanEvent;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;
import cn.dalbenor.lib.util.ThreadHelper;

import java.util.ArrayList;

public class iBeaconConfig implements OnBeaconEventHandler {

    iBeaconConfigTask _task;
    iBeaconConfigEventHandler _eventHandler;

    @Override
    public void onBeaconRssiChanged(String beaconMac, int oldRssi, int newRssi) {

    }

    @Override
    public void onBeaconData(String beaconMac, byte[] data, String dataText) {
        // This matches on dataText alone and only ever reports true, after releasing the beacon. No
        // failure callback is raised from here.
        if (dataText.equalsIgnoreCase(iBeaconConfigParam.FLAG_PARAMS_SAVED)) {
            releaseResource();
            if (_eventHandler != null) {
                _eventHandler.onConfigDone(true);
            }
        }
    }

    @Override
    public void onDataSentToBeacon(String beaconMac, byte[] data, String dataText) {

    }

    @Override
    public void onBeaconConnectStatusChanged(String beaconMac, BeaconConnectStatus oldStatus, BeaconConnectStatus newStatus) {
        // Only a change to Connected for the task's MAC starts sending, and this path reads _task,
        // which run sets.
        if (newStatus == BeaconConnectStatus.Connected) {
            if (beaconMac.equalsIgnoreCase(_task._iBeaconMac)) {
                sendTaskAllDatas();
            }
        }
    }

    @Override
    public void onBeaconScanEvent(BeaconScanEvent bs) {
        if (bs.isScanned) {
            if (_task != null) {
                if (bs.beaconMac != null) {
                    // MACs are compared case-insensitively, so "aa:bb" and "AA:BB" match.
                    if (bs.beaconMac.equalsIgnoreCase(_task._iBeaconMac)) {
                        // 停止扫描后再连接目标iBeacon
                        BT.setScanTimeLength(0);
                        ThreadHelper.sleep(200);
                        BT.setNeedConnect(bs.beaconMac, true);
                    }
                }
            }
        }
    }



    /**
     * Undoes what run set up: the connect request for the task's MAC, the event listener and the
     * scan. _task and _eventHandler keep their values.
     */
    void releaseResource() {
        if (_task != null && _task._iBeaconMac != null) {
            BT.setNeedConnect(_task._iBeaconMac, false);
        }
        BT.listenBeaconEvent(this, false);
        BT.setScanTimeLength(0);
    }

    /**
     * A null task or one without a MAC is ignored and no callback fires. A later call replaces the
     * stored task and handler.
     */
    public void run(iBeaconConfigTask task, iBeaconConfigEventHandler eventHandler) {
        if (task != null && task._iBeaconMac != null) {
            _task = task;
            _eventHandler = eventHandler;

            BT.listenBeaconEvent(this, true);
            if (BT.isBeaconConnected(_task._iBeaconMac)) {
                sendTaskAllDatas();
            } else {
                // 未连接时扫描10分钟，扫到目标iBeacon后再连接
                BT.setScanTimeLength(600000);
            }
        }
    }

    /**
     * Queues every packet for the task's MAC in list order, each a text flag followed by raw field
     * bytes.
     */
    void sendTaskAllDatas() {

        ArrayList<byte[]> dataList = _task._params.getBytesDataListToSend();
        for (int i = 0; i < dataList.size(); i++) {
            byte[] data = dataList.get(i);

            BT.appendDataToSend(_task._iBeaconMac, data);
        }
    }
}
