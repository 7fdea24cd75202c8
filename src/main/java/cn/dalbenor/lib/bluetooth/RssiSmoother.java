/*
 * Smooths RSSI readings per beacon MAC by keeping a window of recent readings as long as the
 * factor array. It sorts that window strongest first and returns the weighted sum. enable must
 * supply factors before smooth gets a non-null MAC, because smooth reads _rssiFactors.length.
 * smooth does not check the enabled flag, which only isEnabled reports.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RssiSmoother {
    /**
     * One reading history per MAC, oldest reading first.
     */
    HashMap<String, ArrayList<Integer>> _rssiCache = new HashMap<>();
    boolean _enabled = false;
    float[] _rssiFactors = null;

    void enable(boolean enable, float[] rssiFactors) {
        _enabled = enable;
        _rssiFactors = rssiFactors;
    }
    Boolean isEnabled() { return _enabled; }
    int smooth(String beaconMac, int rssi) {
        if(beaconMac == null) {
            return rssi;
        }
        if(!_rssiCache.containsKey(beaconMac)) {
            _rssiCache.put(beaconMac, new ArrayList<Integer>());
        }
        ArrayList<Integer> rssiArray = _rssiCache.get(beaconMac);
        rssiArray.add(rssi);
        // Drops the oldest readings until the window fits, then pads with the current reading.
        // With 3 factors, a new MAC's first reading of -60 gives the window {-60,-60,-60}.
        while(rssiArray.size() > _rssiFactors.length) {
            rssiArray.remove(0);
        }
        while (rssiArray.size()<_rssiFactors.length) {
            rssiArray.add(rssi);
        }
        // 按信号强度从强到弱排序后加权求和
        ArrayList<Integer> rssi_sorted=(ArrayList<Integer>)rssiArray.clone();
        // Descending order, so _rssiFactors[0] weights the strongest (least negative) reading.
        Collections.sort(rssi_sorted, new Comparator<Integer>() {
            public int compare(Integer rssi0, Integer rssi1) {
                return rssi1.compareTo(rssi0);
            }
        });

        float sum = 0.0f;
        for(int i=0; i<rssi_sorted.size(); ++i) {
            sum += rssi_sorted.get(i) * _rssiFactors[i];
        }
        // Rounds to the nearest, halves upward. For example, factors {0.5, 0.5} with -60 and -70
        // give -65, and -60 and -71 give -65.5, which is returned as -65.
        return Math.round(sum);
    }
}
