/*
 * One scan result: whether the beacon was seen, and which beacon.
 */
package cn.dalbenor.lib.bluetooth;

public class BeaconScanEvent {
    public boolean isScanned;
    public Beacon beacon;
    public String beaconMac;
}
