/*
 * Selects beacons by uuid and by inclusive major and minor ranges, where a null uuid or a bound of
 * -1 turns that check off; match tests one Beacon, and equals compares two filters field by field.
 */
package cn.dalbenor.lib.bluetooth;

public class iBeaconFilter {
    public String _uuid;
    public long _majorMin;
    public long _majorMax;
    public long _minorMin;
    public long _minorMax;

    /**
     * A new filter has every check off, so match accepts any non-null beacon.
     */
    public iBeaconFilter(){
        this._uuid = null;
        this._majorMin = -1;
        this._majorMax = -1;
        this._minorMin = -1;
        this._minorMax = -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain filter.
        if (getClass() != obj.getClass()) return false;

        iBeaconFilter other = (iBeaconFilter) obj;
        // UUIDs are compared after UUIDHelper.formatShort, ignoring case; two null uuids are the
        // same. The four bounds must match exactly.
        String uuid = UUIDHelper.formatShort(this._uuid), otherUuid = UUIDHelper.formatShort(other._uuid);
        boolean sameUuid = uuid == null ? otherUuid == null : uuid.equalsIgnoreCase(otherUuid);
        if (sameUuid == false) return false;
        if (this._majorMin != other._majorMin) return false;
        if (this._majorMax != other._majorMax) return false;
        if (this._minorMin != other._minorMin) return false;
        if (this._minorMax != other._minorMax) return false;

        return true;
    }

    // 复制构造
    public iBeaconFilter(iBeaconFilter src){
        // Copies each field from src; a null src throws NullPointerException.
        this._uuid = src._uuid;
        this._majorMin = src._majorMin;
        this._majorMax = src._majorMax;
        this._minorMin = src._minorMin;
        this._minorMax = src._minorMax;
    }

    /**
     * Every active check must pass: with majorMin 10, majorMax 20 and the minor bounds at -1,
     * majors 10 to 20 are accepted with any minor, and 21 is rejected. The uuid check goes through
     * UUIDHelper.equalUUID.
     */
    public boolean match(Beacon one){
        if(one==null){return false;}

        boolean r = true;
        if (this._uuid != null){
            if(UUIDHelper.equalUUID(one._uuid,this._uuid)==false){r = false;}
        }
        if(this._majorMin != -1){if(one._major < this._majorMin) r = false;}// -1为不检查
        if(this._majorMax != -1){if(one._major > this._majorMax) r = false;}// -1为不检查
        if(this._minorMin != -1){if(one._minor < this._minorMin) r = false;}// -1为不检查
        if(this._minorMax != -1){if(one._minor > this._minorMax) r = false;}// -1为不检查

        return r;
    }
}
