/*
 * Tracks the device location as a singleton. init gets the location manager, tries to switch GPS
 * on, picks a provider and registers a listener for updates. Each fix is stored as received and
 * passed through CoordinateTransform into a second coordinate. Both coordinates then go to every
 * handler added through ListenEvent, and that handler list is static. DalbenorLib.init must run
 * before init, because init reads the context from there.
 */
package cn.dalbenor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.lib.util.PermissionHelper;

import java.util.ArrayList;

public class GPS
{
    static GPS _instance;
    public static GPS getInstance() {
        if(_instance == null) _instance = new GPS();
        return _instance;
    }

    /**
     * Static, so it is shared by every GPS object. ListenEvent keeps each handler in it at most
     * once.
     */
    static ArrayList<OnGPSEventHandler> _evtHandler = new ArrayList<OnGPSEventHandler>();

    /**
     * Null until the first fix arrives. onLocationChanged sets both location fields together.
     */
    Location _locationWgs84 = null;
    Location _locationGcj02 = null;
    LocationManager _locationMgr = null;
    String _bestProvider = null;

    public Location GetLocationGcj02() {return _locationGcj02;}
    public Location GetLocationWgs84() {return _locationWgs84;}


    // Request code for the fine and coarse location permissions
    public static int PERMISSION_REQUEST_CODE_CoarseAndFineLocation = 100;

    /**
     * When listen is true, adds a non-null handler that is not already present. When listen is
     * false, removes the handler, and removing an absent or null one does nothing.
     */
    public void ListenEvent(OnGPSEventHandler evtHandler, boolean listen) {
        if(listen && evtHandler != null && !_evtHandler.contains(evtHandler))
            _evtHandler.add(evtHandler);
        else if(!listen)
            _evtHandler.remove(evtHandler);
    }

    public void init() {
        Context context = DalbenorLib.getContext();
        _locationMgr = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        turnOnOff(true); // turn on gps after app launch

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置为最大的满足精度，就GPS
        criteria.setAltitudeRequired(false);    //不要求海拔
        criteria.setBearingRequired(false);     //不要求方位
        criteria.setSpeedRequired(false);       //不要求速度
        criteria.setCostAllowed(true);          //允许产生资费
        criteria.setPowerRequirement(Criteria.POWER_LOW); //要求低耗电
        // With location switched off no enabled provider meets the criteria; the best of all
        // providers is then taken, and its fixes arrive once it is switched on.
        _bestProvider = _locationMgr.getBestProvider(criteria, true);
        if (_bestProvider == null) _bestProvider = _locationMgr.getBestProvider(criteria, false);

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Logs only while no location is stored yet, which normally means once, for the
                // first fix.
                if(_locationWgs84 == null && location != null)
                    Log.d("DalbenorLib", "GPS location changed.");

                // Each new fix overwrites the last one, so the getters always return the most
                // recent pair.
                _locationWgs84 = location;
                _locationGcj02 = CoordinateTransform.convertToGcj02(_locationWgs84);

                // call other registered event handlers; a copy, so a handler may remove itself
                for(OnGPSEventHandler handler: new ArrayList<OnGPSEventHandler>(_evtHandler))
                    handler.onLocationChanged(_locationWgs84, _locationGcj02);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // permission check
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context,
                    "Pleaese turn on bluetooth and location (GPS) function, and accept permission request, then restart app.",
                    Toast.LENGTH_LONG).show();

            // Runs the request 3000 ms after the toast. new Handler() binds to the calling
            // thread's Looper, so init must run on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.requestMorePermissions(
                            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_CODE_CoarseAndFineLocation);
                }
            }, 3000);
            // Returns without registering the listener, so no fixes arrive until init is called
            // again after the permission is granted.
            return;
        }
        // Asks for updates at most every 1000 ms, with a minimum distance of 0 metres.
        _locationMgr.requestLocationUpdates(_bestProvider, 1000, 0, locationListener);
    }

    /**
     * Reads the same secure setting that turnOnOff checks, and only for the GPS provider, not
     * network location.
     */
    boolean isTurnedOn() {
        return Settings.Secure.isLocationProviderEnabled(
                DalbenorLib.getContext().getContentResolver(), LocationManager.GPS_PROVIDER);
    }

    public void showActivity_selectLocationMode(Activity activity) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // onActivityResult in the calling activity receives request code 0 when the settings
        // screen closes.
        int GPS_REQUEST_CODE = 0;
        activity.startActivityForResult(intent, GPS_REQUEST_CODE);
    }

    /**
     * Writes the setting only when the current GPS state differs from the requested one. Only a
     * system app may write it: for others it throws before Android 10 and does nothing after, and
     * GPS stays as it is.
     */
    public void turnOnOff(boolean on) {
        Context context = DalbenorLib.getContext();
        boolean gpsOn = Settings.Secure.isLocationProviderEnabled(
                context.getContentResolver(), LocationManager.GPS_PROVIDER);
        try {
            if (!on && gpsOn){
                Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                        LocationManager.GPS_PROVIDER, false);
            }else if(on && !gpsOn){
                Settings.Secure.setLocationProviderEnabled(context.getContentResolver(),
                        LocationManager.GPS_PROVIDER, true);
            }
        } catch (SecurityException e) {
            // A refused write is only printed, and the method returns normally either way.
            e.printStackTrace();
        }
    }
}
