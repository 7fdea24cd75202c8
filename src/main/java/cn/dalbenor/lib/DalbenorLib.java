/*
 * Keeps process-wide static state set by init: a key, the application context and a main activity,
 * which other classes such as GPS read through the getters. Those getters return null until init
 * has run.
 */
package cn.dalbenor.lib;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class DalbenorLib {
    private static Context _appContext;
    public static Context getContext() { return _appContext; }

    private static String KEY;
    public static String getKEY() { return KEY; }


    private static Activity _mainActivity;
    public static Activity getMainActivity() { return _mainActivity; }


    public static void init(String libKey, Context appContext, Activity mainActivity) {
        KEY = libKey;
        // The application context is stored instead of the passed one, so the static field does
        // not hold on to a short-lived component.
        _appContext = appContext.getApplicationContext();
        _mainActivity = mainActivity;
        // The crash handler is registered before the key check, so a null or blank key still gets
        // crash handling and only adds the warning toast.
        CrashHandler.getInstance(_appContext).register();

        if (libKey == null || libKey.trim().isEmpty()) {
            Toast.makeText(_appContext,
                    "DalbenorLib is running as DEMO version since you input error key",
                    Toast.LENGTH_LONG).show();
        }
    }
}
