/*
 * Keeps known beacons in a thread-safe map keyed by MAC address, where a later beacon with the
 * same MAC replaces the earlier one. Callers look beacons up by MAC, by connect status, or by
 * position. Position-based methods walk the map's values in the map's own iteration order, which
 * is not insertion order.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class Beacons
{
    volatile ConcurrentHashMap<String, Beacon> _beacons = new ConcurrentHashMap<>();

    /**
     * Replaces any stored beacon with the same _mac; a null _mac makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public void add_or_update(Beacon beacon) {
        _beacons.put(beacon._mac, beacon);
    }

    public void clear() {
        _beacons.clear();
    }

    public boolean contains(String beaconMac) {
        return _beacons.containsKey(beaconMac);
    }

    public int count() {
        return _beacons.size();
    }

    /**
     * A null MAC returns null here and never reaches the map, which rejects null keys.
     */
    public Beacon get(String beaconMac) {
        if (beaconMac != null) {
            return _beacons.get(beaconMac);
        }
        return null;
    }

    /**
     * Copies the values into a new list, so callers can change or iterate it without touching the
     * map.
     */
    public List<Beacon> getAll() {
        return new ArrayList<>(_beacons.values());
    }

    public List<Beacon> getBeacons(BeaconConnectStatus status) {
        ArrayList<Beacon> beacons = new ArrayList<>();
        for (Beacon b : _beacons.values()) {
            if(b.getConnectStatus() == status) {
                beacons.add(b);
            }
        }
        return beacons;
    }

    /**
     * Uses the same values order that get(int) walks, so the third beacon visited gives 2 and an
     * unknown MAC gives -1. The result holds only while the map is unchanged.
     */
    public int getIndex(String beaconMac) {
        int index = 0;
        for (Beacon b : _beacons.values()) {
            if (Objects.equals(b._mac, beaconMac)) {
                return index;
            }
            ++index;
        }
        return -1;
    }

    /**
     * Returns the stored beacon, or stores and returns a new Beacon built from this MAC.
     */
    public Beacon get_createNewInstanceIfNotExist(String beaconMac) {
        Beacon ret = get(beaconMac);
        if (ret == null) {
            ret = new Beacon(beaconMac);
            _beacons.put(beaconMac, ret);
        }
        return ret;
    }

    public Beacon remove(String beaconMac) {
        return _beacons.remove(beaconMac);
    }

    /**
     * Removing through the values-view iterator deletes the whole entry from the map.
     */
    public void removeBeacons(BeaconConnectStatus status) {
        Iterator<Beacon> iterator = _beacons.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getConnectStatus() == status) {
                iterator.remove();
            }
        }
    }

    public int size() {
        return _beacons.size();
    }

    /**
     * Advances index+1 steps through the values, so index 0 gives the first beacon; an
     * out-of-range index gives null.
     */
    public Beacon get(int index) {
        if(index >= 0 && index < _beacons.size()) {
            Iterator<Beacon> iterator = _beacons.values().iterator();
            Beacon b = iterator.next();
            for(int i = 0; i < index; ++i) {
                b = iterator.next();
            }
            return b;
        }

        return null;
    }
}
