/*
 * Wraps Android runtime-permission checks and requests, always run against the activity returned
 * by DalbenorLib.getMainActivity(). The group methods build a fresh permission array on each call.
 * Checks go through checkSelfPermission, and only the permissions not yet granted are requested,
 * tagged with a request code. The system later delivers the outcome to that activity's
 * onRequestPermissionsResult, which can feed it back into the result methods here. Those methods
 * use shouldShowRequestPermissionRationale to choose between the "turned down" and "turned down,
 * do not ask" callbacks. The class holds no state, and every method is static.
 */
package cn.dalbenor.lib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dalbenor.lib.DalbenorLib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
    /**
     * The system echoes each code back with the request's result, so the caller can tell which
     * group a result answers; the codes must stay distinct from each other.
     */
    public static final int RequestCode_LocationPermission = 0x10;
    public static final int RequestCode_ReadWriteStoragePermission = 0x11;
    public static final int RequestCode_CameraPermission = 0x12;
    public static final int RequestCode_RecordAudioPermission = 0x13;
    public static final int RequestCode_BluetoothPermission = 0x14;
    public static final int RequestCode_CallPhone = 0x15;
    public static final int RequestCode_SendSms = 0x16;
    public static final int RequestCode_KeyFinderPermission = 0x100;

    //回调
    public interface PermissionRequestSuccessCallBack {
        /**
         * Methods here call this synchronously, and only when everything is already granted; after
         * a real request it is never called, and the caller must handle the result itself.
         */
        void onHasPermission();
    }

    //自定义回调  -------------
    public interface PermissionCheckCallBack {
        /*已拥有权限的回调*/
        void onHasPermission();

        /*用户拒绝过这个权限了,应该提示用户,为什么需要这个权限*/
        void onUserHasAlreadyTurnedDown(String... permission);

        /*用户选择了"拒绝"并"不再提示"后执行的方法*/
        void onUserHasAlreadyTurnedDownAndDoNotAsk(String... permission);
    }

    /*蓝牙权限*/
    public static String[] BLUETOOTH_PERMISSIONS() {
        // On API 31 (S) and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions,
        // so they are added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT"
            };
        } else {
            return new String[]{
                    "android.permission.BLUETOOTH",
                    "android.permission.BLUETOOTH_ADMIN"
            };
        }
    }

    /*定位权限*/
    public static String[] LOCATION_PERMISSIONS() {
        return new String[]{
                "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION",
        };
    }

    /*读写权限*/
    public static String[] READ_WRITE_STORAGE_PERMISSIONS() {
        return new String[]{
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    /*摄像头*/
    public static String[] CAMERA_PERMISSIONS() {
        return new String[]{
                "android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
        };
    }

    /*录音*/
    public static String[] RECORD_AUDIO_PERMISSIONS() {
        return new String[]{
                "android.permission.RECORD_AUDIO",
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE",
        };
    }

    /*找钥匙*/
    public static String[] KEY_FINDER_PERMISSIONS() {
        // Groups are appended without removing duplicates. On S and above the result has 4+2+2+3+3
        // = 14 entries, and each storage permission appears three times. These duplicates flow on
        // into checkWhichPermissionsAreNotGranted and requestPermissions.
        List<String> permissions = new ArrayList<>();

        String[] bles = BLUETOOTH_PERMISSIONS();
        permissions.addAll(Arrays.asList(bles));

        String[] locations = LOCATION_PERMISSIONS();
        permissions.addAll(Arrays.asList(locations));

        String[] rw = READ_WRITE_STORAGE_PERMISSIONS();
        permissions.addAll(Arrays.asList(rw));

        String[] camera = CAMERA_PERMISSIONS();
        permissions.addAll(Arrays.asList(camera));

        String[] record = RECORD_AUDIO_PERMISSIONS();
        permissions.addAll(Arrays.asList(record));

        return permissions.toArray(new String[0]);
    }


    /*是否已经拥有权限*/
    public static boolean checkPermission(String permission) {
        // An empty name counts as not granted without asking the system; a null name throws
        // NullPointerException at isEmpty().
        if (permission.isEmpty()) {
            return false;
        }

        // Checked against the activity returned by DalbenorLib.getMainActivity(), not an application
        // context.
        int checkSelfPermission = ContextCompat.checkSelfPermission(DalbenorLib.getMainActivity(), permission);
        if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /*请求单个权限*/
    public static void requestPermission(String permission, int requestCode) {
        if (permission.isEmpty()) {
            return;
        }
        // The request is asynchronous: this returns at once, and the answer arrives later with
        // requestCode in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(DalbenorLib.getMainActivity(), new String[]{permission}, requestCode);
    }

    //是否应向用户说明需要此权限的原因(单个权限)
    public static boolean judgePermissionState(String permission) {
        if (permission.isEmpty()) {
            return false;
        }
        // The result is true only after an earlier denial without "don't ask again". It is false
        // both for a permanent denial and for a permission never requested.
        return ActivityCompat.shouldShowRequestPermissionRationale(
                DalbenorLib.getMainActivity(),
                permission);
    }

    /**
     * Only the first entry is read, so this fits single-permission requests. An empty array, as
     * for a cancelled request, counts as failure.
     */
    public static boolean isPermissionRequestSuccess(int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }


    /*查看权限,没有则申请*/
    public static void checkAndRequestPermission(String permission, int requestCode) {
        if (permission.isEmpty()) {
            return;
        }

        // When the permission is already granted, nothing happens and the caller gets no signal.
        if (!checkPermission(permission)) {
            // Pass one of the RequestCode_ constants as requestCode.
            requestPermission(permission, requestCode);
        }
    }

    /*查看权限*/
    public static void checkAndRequestPermission(String permission, int requestCode, final PermissionRequestSuccessCallBack callBack) {
        if (permission.isEmpty()) {
            return;
        }

        // If a request is made, this method does not call callBack afterwards.
        if (checkPermission(permission)) {
            callBack.onHasPermission();
        } else {
            requestPermission(permission, requestCode);
        }
    }

    /*查看申请权限结果*/
    public static void checkPermission(String permission, PermissionCheckCallBack callBack) {
        if (permission.isEmpty()) {
            return;
        }

        if (checkPermission(permission)) {
            //已经获取权限
            callBack.onHasPermission();
        } else {
            // Because judgePermissionState is also false for a permission never requested, that
            // case lands in the DoNotAsk branch too.
            if (judgePermissionState(permission)) {
                //用户点击了拒绝
                callBack.onUserHasAlreadyTurnedDown(permission);
            } else {
                //用户点击了拒绝并且不在提示
                callBack.onUserHasAlreadyTurnedDownAndDoNotAsk(permission);
            }
        }
    }

    //判断权限申请结果
    public static void onRequestPermissionResult(String permission, int[] grantResults, PermissionCheckCallBack callBack) {
        if (permission.isEmpty()) {
            return;
        }

        // Relies on grantResults[0], so permission should be the one single permission that was
        // requested with this result.
        if (isPermissionRequestSuccess(grantResults)) {
            //已经获取权限
            callBack.onHasPermission();
        } else {
            if (judgePermissionState(permission)) {
                //用户点击了拒绝
                callBack.onUserHasAlreadyTurnedDown(permission);
            } else {
                //用户点击了拒绝并且不在提示
                callBack.onUserHasAlreadyTurnedDownAndDoNotAsk(permission);
            }
        }
    }

    /*打开本应用的系统设置页面*/
    public static void openSystemActivity_forAppSetting() {
        Intent intent = new Intent();
        // The activity is started from DalbenorLib.getContext(), which need not be an activity
        // context, and such a start requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = DalbenorLib.getContext();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:<name>" URI selects this app's details page in system settings.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /*定位权限申请*/
    public static void ensurePermissions_location() {
        String[] permissions = PermissionHelper.LOCATION_PERMISSIONS();
        // Requests only the location permissions not yet granted, and gives no callback.
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_LocationPermission);
    }

    public static boolean hasLocationPermission() {
        List<String> list = checkWhichPermissionsAreNotGranted(PermissionHelper.LOCATION_PERMISSIONS());
        // True only when the list of ungranted permissions is empty, that is, when both location
        // permissions are granted.
        return list.size() > 0 ? false : true;
    }

    /*摄像机权限申请*/
    public static void ensurePermissions_camera() {
        String[] permissions = PermissionHelper.CAMERA_PERMISSIONS();
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_CameraPermission);
    }

    /*录音权限申请*/
    public static void ensurePermission_recordAudio() {
        String[] permissions = PermissionHelper.RECORD_AUDIO_PERMISSIONS();
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_RecordAudioPermission);
    }

    /*蓝牙权限申请*/
    public static void ensurePermissions_bluetooth() {
        String[] permissions = PermissionHelper.BLUETOOTH_PERMISSIONS();
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_BluetoothPermission);
    }

    public static boolean hasBluetoothPermission() {
        List<String> list = checkWhichPermissionsAreNotGranted(PermissionHelper.BLUETOOTH_PERMISSIONS());
        return list.size() > 0 ? false : true;
    }

    /*找钥匙 权限申请*/
    public static void ensurePermission_keyFinder() {
        String[] permissions = PermissionHelper.KEY_FINDER_PERMISSIONS();
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_KeyFinderPermission);
    }

    /*读写申请*/
    public static void ensurePermission_storage() {
        String[] permissions = PermissionHelper.READ_WRITE_STORAGE_PERMISSIONS();
        PermissionHelper.checkAndRequestMorePermissions(permissions, RequestCode_ReadWriteStoragePermission);
    }


    //请求多个权限---------------------
    public static void checkAndRequestMorePermissions(String[] permissions, int requestCode, final PermissionRequestSuccessCallBack callBack) {
        // For an empty array, it returns without calling callBack.
        if (permissions.length <= 0) {
            return;
        }

        List<String> denyPermissions = checkWhichPermissionsAreNotGranted(permissions);
        if (denyPermissions.size() == 0) {
            callBack.onHasPermission();
        } else {
            // Only the ungranted subset is requested, so the result arrays the activity receives
            // hold just those permissions.
            requestMorePermissions(denyPermissions, requestCode);
        }
    }


    /*查看申请权限结果*/
    public static void checkMultiplePermissions(String[] permissions, PermissionCheckCallBack callBack) {
        if (permissions.length <= 0) {
            return;
        }

        List<String> denyPermissions = checkWhichPermissionsAreNotGranted(permissions);
        if (denyPermissions.size() == 0) {
            //用户已经获取权限
            callBack.onHasPermission();
        } else {
            // Starts true and turns false as soon as any denied permission can still show a
            // rationale, so DoNotAsk needs every denied permission to return false. Example:
            // coarse gives true and fine gives false, which yields onUserHasAlreadyTurnedDown.
            boolean notAskWhenRequest = true;

            for (int i = 0; i < denyPermissions.size(); i++) {
                if (judgePermissionState(denyPermissions.get(i))) {
                    //此权限仍可再次询问
                    notAskWhenRequest = false;
                    break;
                }
            }

            // Only the permissions still denied are passed to the callback.
            String[] deny = denyPermissions.toArray(new String[0]);
            if (notAskWhenRequest) {
                //用户已经拒绝权限并且不在提示
                callBack.onUserHasAlreadyTurnedDownAndDoNotAsk(deny);
            } else {
                //用户已经拒绝过权限
                callBack.onUserHasAlreadyTurnedDown(deny);
            }
        }
    }

    /*请求多个权限*/
    public static void checkAndRequestMorePermissions(String[] permissions, int requestCode) {
        if (permissions.length <= 0) {
            return;
        }
        List<String> denyPermissions = checkWhichPermissionsAreNotGranted(permissions);
        if (denyPermissions.size() > 0) {
            requestMorePermissions(denyPermissions, requestCode);
        }
    }

    /*返回没有权限的权限*/
    public static List<String> checkWhichPermissionsAreNotGranted(String[] permissions) {
        List<String> denyPermissions = new ArrayList<>();
        // Input order is kept and duplicates stay in, so a name listed twice and not granted
        // appears twice.
        if (permissions.length <= 0) {
            return denyPermissions;
        }

        for (String permission : permissions) {
            if (!checkPermission(permission)) {
                denyPermissions.add(permission);
            }
        }
        return denyPermissions;
    }

    /*请求多个权限*/
    public static void requestMorePermissions(String[] permissions, int requestCode) {
        if (permissions.length <= 0) {
            return;
        }
        // The array is passed to the system unchanged, including any duplicates.
        ActivityCompat.requestPermissions(DalbenorLib.getMainActivity(), permissions, requestCode);
    }

    /*请求多个权限*/
    public static void requestMorePermissions(List<String> permissions, int requestCode) {
        // The list overload also accepts null, unlike the array overloads, which dereference their
        // argument.
        if (permissions == null || permissions.size() <= 0) {
            return;
        }
        requestMorePermissions(permissions.toArray(new String[0]), requestCode);
    }

    //请求多个权限 请求结果
    public static void onRequestMorePermissionsResult(String[] permissions, PermissionCheckCallBack callBack) {
        if (permissions.length <= 0) {
            return;
        }

        // Reads the current grant state again instead of the grantResults array, so a permission
        // granted by another path also counts.
        List<String> denyPermissions = checkWhichPermissionsAreNotGranted(permissions);

        if (denyPermissions.size() == 0) {
            //获取了全部的权限
            callBack.onHasPermission();
        } else {
            //没有获取权限
            boolean notAskWhenRequest = false;

            for (int i = 0; i < denyPermissions.size(); i++) {
                if (!judgePermissionState(denyPermissions.get(i))) {
                    notAskWhenRequest = true;
                    break;
                }
            }

            if (notAskWhenRequest) {
                //用户拒绝了权限并且不再提示
                callBack.onUserHasAlreadyTurnedDownAndDoNotAsk(permissions);
            } else {
                //用户拒绝了权限
                callBack.onUserHasAlreadyTurnedDown(permissions);
            }
        }
    }
}
