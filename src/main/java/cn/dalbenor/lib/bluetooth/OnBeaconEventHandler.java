package cn.dalbenor.lib.bluetooth;

/**
 * Listener for beacon events. Implementations must supply all five callbacks, and every one except
 * the scan event identifies the beacon by its MAC string.
 */
public interface OnBeaconEventHandler {
    /**
     * 蓝牙Beacon连接状态改变事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param oldStatus 修改前状态
     * @param newStatus 修改后状态
     */
    void onBeaconConnectStatusChanged(String beaconMac, BeaconConnectStatus oldStatus, BeaconConnectStatus newStatus);

    /**
     * 蓝牙Beacon信号变化 事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param rssi 信号强度
     * @param rawRssi 原始信号强度值
     */
    void onBeaconRssiChanged(String beaconMac, int rssi, int rawRssi);

    /**
     * 扫描Beacon事件回调函数
     * @param evt 扫描事件包含的参数
     */
    void onBeaconScanEvent(BeaconScanEvent evt);

    /**
     * 蓝牙Beacon接收数据事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param dataBytes 数据字节数组
     * @param channelUuid 通讯通道uuid
     */
    void onBeaconData(String beaconMac, byte[] dataBytes, String channelUuid);

    /**
     * 向蓝牙Beacon发送数据事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param dataBytes 数据字节数组
     * @param channelUuid 通讯通道uuid
     */
    void onDataSentToBeacon(String beaconMac, byte[] dataBytes, String channelUuid);
}
