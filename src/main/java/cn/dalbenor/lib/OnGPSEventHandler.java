package cn.dalbenor.lib;

import android.location.Location;

public interface OnGPSEventHandler {
    /**
     * @param wgs84 the fix as the provider gave it
     * @param gcj02 the same fix converted to GCJ-02
     */
    void onLocationChanged(Location wgs84, Location gcj02);
}
