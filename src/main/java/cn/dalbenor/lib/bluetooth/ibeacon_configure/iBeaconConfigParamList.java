/*
 * Expands an iBeaconConfigParamSetting into one iBeaconConfigParam per major/minor pair and walks
 * them with a cursor. update rebuilds the list but leaves the cursor where it was, so call
 * resetCursor after it to start from the first entry.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import java.util.ArrayList;

public class iBeaconConfigParamList {

    private  ArrayList<iBeaconConfigParam> _beaconConfigParams = new ArrayList<iBeaconConfigParam>();
    private int _indexToGetParam = 0;

    public iBeaconConfigParam getCurrentParam() {
        if (_indexToGetParam >= 0 && _indexToGetParam < _beaconConfigParams.size()) {
            return _beaconConfigParams.get(_indexToGetParam);
        } else {
            return null;
        }
    }

    /**
     * True only when an element follows the cursor. On an empty list size-1 is -1, so the result
     * is false.
     */
    public boolean haveNext() {
        if ((_indexToGetParam >= 0) && (_indexToGetParam < _beaconConfigParams.size() - 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the cursor is past the first element and still inside the list.
     */
    public boolean havePrev() {
        if ((_indexToGetParam > 0) && (_indexToGetParam < _beaconConfigParams.size())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean moveCursorToNext() {
        boolean moved = false;
        if (haveNext()) {
            _indexToGetParam = _indexToGetParam + 1;
            moved = true;
        }

        return moved;
    }

    public boolean moveCursorToPrev() {
        boolean moved = false;
        if (havePrev()) {
            _indexToGetParam = _indexToGetParam - 1;
            moved = true;
        }

        return moved;
    }

    public void resetCursor() {
        _indexToGetParam = 0;
    }

    public void update(iBeaconConfigParamSetting paramSetting) {
        _beaconConfigParams.clear();
        // Both ranges are inclusive, with major as the outer loop. Majors 1..2 with minors 5..6
        // give (1,5),(1,6),(2,5),(2,6). A min above its max leaves the list empty.
        for (long i = paramSetting._majorMin; i <= paramSetting._majorMax; i++) {
            for (long j = paramSetting._minorMin; j <= paramSetting._minorMax; j++) {
                iBeaconConfigParam param = new iBeaconConfigParam();
                param._beaconName = paramSetting._beaconName;
                param._uuid = paramSetting._uuid;
                param._major = i;
                param._minor = j;
                param._interval = paramSetting._interval;
                param._txPower = paramSetting._txPower;
                param._useBuzzer = paramSetting._useBuzzer;
                param._useLed = paramSetting._useLed;

                _beaconConfigParams.add(param);
            }
        }

    }
}
