package cn.dalbenor.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.dalbenor.lib.util.ThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a crash log, shows its path, then passes the crash on to the handler that was in place
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler sInstance;
    private static Object lock = new Object();
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
    private Context _appContext;

    private CrashHandler(Context context) {
        _appContext = context;
    }

    /**
     * Only the first caller's context is kept. Later contexts are ignored.
     */
    public static CrashHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (lock) {
                if(sInstance == null) {
                    sInstance = new CrashHandler(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Registering again keeps the first previous handler.
     */
    public void register() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        String path = cacheLog(e);

        // A Toast needs a Looper. The crashing thread may not have a working one, so a fresh
        // thread prepares its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                if(path != null) {
                    Toast.makeText(_appContext, "CRASH FILE : " + path, Toast.LENGTH_SHORT).show();
                }

                Looper.loop();
            }
        }).start();

        // Gives the toast time to appear before the previous handler, which normally ends the
        // process, runs.
        ThreadHelper.sleep(2000L);
        mDefaultExceptionHandler.uncaughtException(t, e);
    }

    private String cacheLog(Throwable throwable) {
        if (throwable == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // If package info cannot be read, the header is left out, but the trace is still written.
        try { 
            PackageManager pm = _appContext.getPackageManager();  
            PackageInfo pi = pm.getPackageInfo(_appContext.getPackageName(), 0);  
            sb.append("packname:" + pi.packageName + "\n");
            sb.append("versionname:" + pi.versionName + "\n");
            sb.append("versioncode:" + pi.versionCode + "\n");  
        } catch (Exception e) {
        }

        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        throwable.printStackTrace(pw);

        // Each cause is printed again as its own trace after the full trace.
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        pw.close();
        sb.append(writer.toString());
        
        long time = System.currentTimeMillis();
        // Local time makes the name readable, and epoch milliseconds keep names distinct within
        // the same second.
        String fileName = "crash-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date(time)) + "-" + time + ".log.txt";

        PathHelper.ensureFolderExist(PathHelper.getSubFolderFullPath_Logs());
        File file = new File(PathHelper.getSubFolderFullPath_Logs(), fileName);

        try {
            if (!file.exists()) {
                file.createNewFile();
            }  
            FileOutputStream fos = new FileOutputStream(file);  
            try {
                fos.write(sb.toString().getBytes());
            } finally {
                fos.close();
            }

            Log.d("DalbenorLib", "Crash Log: " + file.getAbsolutePath());
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } 
        
        // Null means no file was written, and then no toast is shown.
        return null;
    }
}
