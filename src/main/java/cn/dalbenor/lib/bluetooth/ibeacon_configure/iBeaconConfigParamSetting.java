/*
 * Holds the base values for batch-generating beacon parameters, shared through one lazily created
 * instance. loadFromCache overwrites every field from the private preferences file
 * "BEACON_PARAM_SETTING", using defaults for missing keys. saveToCache writes all fields back
 * under keys equal to the field names.
 */
package cn.dalbenor.lib.bluetooth.ibeacon_configure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 批量生成Beacon数据的基础参数
 */
public class iBeaconConfigParamSetting {

    private static  iBeaconConfigParamSetting _instance;
    /**
     * Created on the first call and then reused by every caller.
     */
    public static iBeaconConfigParamSetting sharedInstance(){
        if (_instance == null) {
            _instance = new iBeaconConfigParamSetting();
        }

        return _instance;
    }

    /**
     * Before loadFromCache runs, the name is "JWTAG". After it runs, a missing key yields "ACME".
     */
    public String _beaconName = "JWTAG";
    public String _uuid = "E2C56DB5DFFB48D2B060D0F5A71096E0";
    public long _majorMin = 0;
    public long _majorMax = 0;
    public long _minorMin = 0;
    public long _minorMax = 0;
    public int _txPower = 0;
    public int _interval = 1000;
    public boolean _useBuzzer = true;
    public boolean _useLed = true;

    public void loadFromCache(Context context){
        SharedPreferences sp = context.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        try {
            _beaconName = sp.getString("_beaconName", "ACME");
            _uuid = sp.getString("_uuid", "E2C56DB5DFFB48D2B060D0F5A71096E0");
            _majorMin = sp.getLong("_majorMin", 0);
            _majorMax = sp.getLong("_majorMax", 0);
            _minorMin = sp.getLong("_minorMin", 0);
            _minorMax = sp.getLong("_minorMax", 0);
            _txPower = sp.getInt("_txPower", 0);
            _interval = sp.getInt("_interval", 1000);
            _useBuzzer = sp.getBoolean("_useBuzzer",true);
            _useLed =  sp.getBoolean("_useLed",true);
        }
        catch (Exception ex){
            // A stored value of the wrong type makes a getter throw. All keys are then cleared,
            // fields read before the failure keep their loaded values, and the rest keep their
            // previous values.
            sp.edit().clear().commit();
        }
    }

    public void saveToCache(Context context){
        SharedPreferences sp = context.getSharedPreferences("BEACON_PARAM_SETTING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("_beaconName",_beaconName);
        editor.putString("_uuid",_uuid);
        editor.putLong("_majorMin", _majorMin);
        editor.putLong("_majorMax", _majorMax);
        editor.putLong("_minorMin", _minorMin);
        editor.putLong("_minorMax", _minorMax);
        editor.putInt("_txPower", _txPower);
        editor.putInt("_interval", _interval);
        editor.putBoolean("_useBuzzer", _useBuzzer);
        editor.putBoolean("_useLed",_useLed);
        // commit writes synchronously, so a following loadFromCache sees these values.
        editor.commit();
    }
}
