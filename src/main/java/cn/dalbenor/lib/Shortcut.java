/*
 * Creates, removes and looks up launcher shortcuts through the launcher's install and uninstall
 * broadcasts. Create calls Exist first and sends the install broadcast only when no favorite with
 * the same title is found. Exist finds the launcher's favorites provider once. It scans installed
 * providers guarded by a launcher READ_SETTINGS permission, falls back to a fixed launcher3
 * authority, caches the URI in a static field and then queries it by title. Any failed lookup is
 * reported as the shortcut not existing.
 */
package cn.dalbenor.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import cn.dalbenor.lib.util.StringHelper;

import java.util.List;

public class Shortcut {
    /**
     * Resolved on the first Exist call and then reused.
     */
    private static String FAVORITES_URI; // for check if shortcut exist

    /**
     *
     * @param context
     * @param activity Activity which starts when user click the shortcut
     * @param iconRid   Resource id of shortcut image icon
     * @param nameRid   Resource id of shortcut name
     */
    public static void Create(Context context, Activity activity, int iconRid, int nameRid)
    {
        // A title already among the launcher favorites stops here. Because Exist answers false on
        // any error, the broadcast is still sent when the lookup fails.
        if(Exist(context, nameRid)) return;

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                context, iconRid);//快捷方式的图标

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRid));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        //快捷方式的动作
        Intent carryIntent = new Intent(context, activity.getClass());
        // Only the activity's class is used. The shortcut starts a new instance of that class, not
        // the object that was passed in.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,carryIntent);

        shortcut.putExtra("duplicate", false); //屏蔽重复添加

        // The broadcast returns no result, so this method cannot tell whether the launcher added
        // the shortcut.
        context.sendBroadcast(shortcut);
    }

    public static void Delete(Context context, int nameRid)
    {
        Intent delShortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        delShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRid));
        //指定当前的Activity为快捷方式启动的对象
        delShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(context, context.getClass()));
        // The launcher gets the name plus an intent for the context's own class. Create instead
        // uses the activity's class, and the two agree when that same activity is passed as the
        // context.
        context.sendBroadcast(delShortcut);
    }


    public static boolean Exist(Context context, int nameRid) {
        String title = context.getString(nameRid);
        // An empty or null title cannot be matched, so it counts as absent without any provider
        // lookup.
        if(StringHelper.isNullOrEmpty(title)) return false;

        // getAuthorityFromPermission always returns a non-empty URI. So this runs once, and the
        // check below it always passes afterwards.
        if(StringHelper.isNullOrEmpty(FAVORITES_URI)) {
            FAVORITES_URI = getAuthorityFromPermission(context);
        }
        ContentResolver cr = context.getContentResolver();
        boolean result = false;
        Cursor cursor = null;
        if(!StringHelper.isNullOrEmpty(FAVORITES_URI)) {
            try {
                // Selects rows whose title column equals the shortcut name. No rows or a null
                // cursor leave the result false.
                cursor = cr.query(Uri.parse(FAVORITES_URI),
                        new String[]{"title", "iconResource"}, "title=?",
                        new String[]{title}, null);

                if (cursor != null && cursor.getCount() > 0) {
                    result = true;
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return result;
            } catch (Exception ex) {
                // Any exception from the query is logged, with an empty message when it has none,
                // and the method returns false.
                Log.e("isShortCutExist", ex.getMessage() == null ? "" : ex.getMessage());
            }
        }
        return result;
    }


    public static String getAuthorityFromPermission(Context context) {
        String authority = getAuthorityFromPermissionDefault(context);
        if (authority == null || authority.trim().equals("")) {
            String permission = getCurrentLauncherPackageName(context) + ".permission.READ_SETTINGS";
            authority = getThirdAuthorityFromPermission(context, permission);
        }
        String uriStr = StringHelper.isNullOrEmpty(authority)?
                "com.android.launcher3.settings":
                authority;
        return "content://" + uriStr + "/favorites?notify=true";
    }

    public static String getAuthorityFromPermissionDefault(Context context) {
        return getThirdAuthorityFromPermission(context, "com.android.launcher.permission.READ_SETTINGS");
    }

    /**
     * Returns the package of the activity that handles the home intent. It returns an empty string
     * when nothing resolves or when the match is the platform package "android".
     */
    public static String getCurrentLauncherPackageName(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                0);
        if (null != resolveInfo && resolveInfo.activityInfo != null) {
            if (resolveInfo.activityInfo.packageName.equals("android")) {
                return "";
            } else {
                return resolveInfo.activityInfo.packageName;
            }
        } else {
            return "";
        }
    }

    /**
     * Returns the first running process whose name contains both "launcher" and "android", or null
     * when there is none.
     */
    private static String getLauncherPkgName(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am
                .getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : pids) {
            String processName = info.processName;
            if (processName.contains("launcher") && processName.contains("android")) {
                return processName;
            }
        }
        return null;
    }


    private static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the first authority that matches, in the order the package manager lists packages
     * and their providers. A blank permission, no match or any exception gives an empty string.
     */
    public static String getThirdAuthorityFromPermission(Context ctx, String permission) {
        if (StringHelper.isNullOrEmpty(permission)) return "";
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_PROVIDERS is required here. Without it, info.providers stays null and no package
            // would ever match.
            List<PackageInfo> infos = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (infos == null) return "";
            for (PackageInfo info : infos) {
                ProviderInfo[] providers = info.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission)
                                || permission.equals(provider.writePermission)) {

                            String authority = provider.authority;
                            // Only authorities containing one of three launcher settings suffixes
                            // count. Other providers guarded by the same permission are skipped.
                            if(!StringHelper.isBlank(authority) &&
                                    (authority.contains(".launcher.settings") ||
                                    authority.contains(".twlauncher.settings") ||
                                    authority.contains(".launcher2.settings"))) {

                                 return authority;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

}
