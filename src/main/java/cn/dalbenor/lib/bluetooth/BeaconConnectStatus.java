/*
 * Connection states a Beacon reports; each Beacon starts Disconnected.
 */
package cn.dalbenor.lib.bluetooth;

public enum BeaconConnectStatus {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected
}
