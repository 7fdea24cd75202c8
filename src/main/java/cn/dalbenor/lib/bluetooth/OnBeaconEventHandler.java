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
     * @param oldRssi 变化前的信号强度
     * @param newRssi 变化后的信号强度
     */
    void onBeaconRssiChanged(String beaconMac, int oldRssi, int newRssi);

    /**
     * 扫描Beacon事件回调函数
     * @param evt 扫描事件包含的参数
     */
    void onBeaconScanEvent(BeaconScanEvent evt);

    /**
     * 蓝牙Beacon接收数据事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param dataBytes 数据字节数组
     * @param dataText 数据按UTF-8解码的文本
     */
    void onBeaconData(String beaconMac, byte[] dataBytes, String dataText);

    /**
     * 向蓝牙Beacon发送数据事件回调函数
     * @param beaconMac 相关蓝牙Beacon的mac
     * @param dataBytes 数据字节数组
     * @param dataText 数据按UTF-8解码的文本
     */
    void onDataSentToBeacon(String beaconMac, byte[] dataBytes, String dataText);
}
