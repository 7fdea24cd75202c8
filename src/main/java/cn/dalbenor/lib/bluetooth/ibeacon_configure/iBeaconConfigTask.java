package cn.dalbenor.lib.bluetooth.ibeacon_configure;

/**
 * The beacon to configure and the parameters to write to it.
 */
public class iBeaconConfigTask {
    public String _iBeaconMac;
    public iBeaconConfigParam _params;
}
