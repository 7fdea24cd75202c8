/*
 * checkUpdate works on a background thread: it reads and parses the version XML at
 * _urlOfVersionXml, reads the installed package's version, and posts a confirmation dialog to the
 * main looper when the server code is higher. Choosing update opens a progress dialog and starts
 * DownloadThread, which streams the APK into an apk_files subfolder while advancing the bar. It
 * then checks the archive's package name and signers against the installed package before handing
 * the file to the system installer through a FileProvider URI. _isFinished is written from these
 * threads and from the dialog callbacks, and IsFinished lets a caller poll it.
 */
package cn.dalbenor.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class UpdateManager {

    private Context _context;

    String _urlOfVersionXml;
    String _packageName;

    String _askingAlert_title;
    String _askingAlert_msg;
    String _askingAlert_btn_updateNow;
    String _askingAlert_btn_updateLater;
    String _downloadingAlert_title;
    String _downloadingAlert_btn_cancel;
    int _downloadingAlert_layout_resId;
    int _downloadingAlert_progressCtl_resId;

    /**
     * All dialog texts and the progress layout are read once here. _packageName serves the local
     * version lookup, the package-name and signer check of the download, and the FileProvider
     * authority prefix.
     */
    public UpdateManager(Context context, String urlOfVersionXml, String packageName) {
        this._context = context;
        _urlOfVersionXml = urlOfVersionXml;
        _packageName = packageName;

        _askingAlert_title = context.getString(R.string.auto_update_app_dlg_title);
        _askingAlert_msg = context.getString(R.string.auto_update_app_dlg_msg);
        _askingAlert_btn_updateNow = context.getString(R.string.auto_update_app_dlg_ok_button);
        _askingAlert_btn_updateLater = context.getString(R.string.auto_update_app_dlg_later_button);
        _downloadingAlert_title = context.getString(R.string.auto_update_app_dlg_updating_progress_title);
        _downloadingAlert_btn_cancel = context.getString(R.string.auto_update_app_dlg_updating_progress_cancal_button);

        _downloadingAlert_layout_resId = R.layout.alert_softupdate_progress;
        _downloadingAlert_progressCtl_resId = R.id.update_progress;
    }

    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;

    /**
     * Key/value pairs from the last parse. A failed parse skips the assignment, so the field keeps
     * its previous value, which is null on the first check.
     */
    HashMap<String, String> mHashMap;
    private String _apkFileFolder;
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    private int progress;
    /**
     * Set by the cancel button and tested by the download loop only after a chunk is written. A
     * cancel therefore stops at the next chunk boundary and leaves a partial file that is neither
     * verified nor installed.
     */
    private boolean cancelUpdate = false;

    /**
     * Each field has a long key and a short fallback key; getServerVersionInfo prefers
     * version_code, version_name and apk_url, and reads version, name and url only when those are
     * absent.
     */
    private static final String VERSION = "version";
    private static final String NAME = "name";
    private static final String URL = "url";

    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";
    private static final String APK_NAME = "apk_name";
    private static final String APK_URL = "apk_url";
    private static final String DESCRIPTION_CN = "description_cn";
    private static final String DESCRIPTION_EN = "description_en";

    VersionInfo _localVersionInfo;
    VersionInfo _serverVersionInfo;

    /**
     * Set true when no newer version exists, when the user declines or cancels, on a signer
     * mismatch, or on an error; never set after the installer has been started.
     */
    boolean _isFinished = false;

    public boolean IsFinished() {
        return _isFinished;
    }

    /**
     * A null from either lookup makes the comparison throw a NullPointerException, and the catch
     * turns it into a finished check with no dialog. A non-numeric version code in the XML ends
     * the same way.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获取服务器上的版本信息
                try {
                    _serverVersionInfo = getServerVersionInfo();
                    //获取当前软件版本
                    _localVersionInfo = getLocalVersionInfo(_context);
                    // Only a strictly higher server code prompts; equal or lower codes show
                    // nothing and finish.
                    if (_serverVersionInfo.versionCode > _localVersionInfo.versionCode) {
                        showNoticeDialog();
                    } else {
                        _isFinished = true;
                    }
                } catch (Exception e) {
                    _isFinished = true;
                }
            }
        }).start();
    }

    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(_askingAlert_title);
        // The format receives three arguments in order: the installed version and then the offered
        // version, each as name(code) such as 1.2(12), then the locale-chosen description. The
        // resource string's placeholders map to them in that order.
        builder.setMessage(String.format(_askingAlert_msg,
                _localVersionInfo.versionName + "(" + _localVersionInfo.versionCode + ")",
                _serverVersionInfo.versionName + "(" + _serverVersionInfo.versionCode + ")",
                _serverVersionInfo.getDescription(_context)));

        builder.setPositiveButton(_askingAlert_btn_updateNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });

        builder.setNegativeButton(_askingAlert_btn_updateLater, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                _isFinished = true;
            }
        });

        // This method is reached from checkUpdate's worker thread, so only the builder is prepared
        // there and the dialog is created and shown on the main looper. With cancel disabled, the
        // two buttons are the only way out: one starts the download, the other finishes.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Dialog mDialog = builder.create();
                mDialog.show();
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
            }
        });
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(_downloadingAlert_title);
        final LayoutInflater inflater = LayoutInflater.from(_context);
        View view = inflater.inflate(_downloadingAlert_layout_resId, null);
        mProgress = view.findViewById(_downloadingAlert_progressCtl_resId);
        builder.setView(view);
        builder.setNegativeButton(_downloadingAlert_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelUpdate = true;
                _isFinished = true;
            }
        });
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        downloadApk();
    }

    private void downloadApk() {
        String apkUrl = _serverVersionInfo.apkUrl;
        // The name is apk_name plus .apk; when the XML has no apk_name the field is null and
        // String.format yields null.apk.
        String apkName = String.format("%s.apk", _serverVersionInfo.apkName);
        new DownloadThread(apkUrl, apkName).start();
    }

    private class DownloadThread extends Thread {
        String url;
        String fileName;

        public DownloadThread(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }

        public void run() {
            try {
                // Without mounted external storage nothing is downloaded, the check finishes and
                // the dialog is just dismissed.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    //新建文件夹
                    _apkFileFolder = PathHelper.getSubFolderFullPath("apk_files");
                    URL url = new URL(this.url);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream ins = conn.getInputStream();
                    File file = new File(_apkFileFolder);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File apkFile = new File(_apkFileFolder, fileName);
                    // Canonical paths resolve .. segments and links, so a server-supplied name
                    // such as ../x.apk is rejected. The appended separator keeps a sibling folder
                    // such as apk_files2 from matching the prefix. The IOException catch below
                    // then finishes.
                    if (!apkFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        ins.close();
                        throw new IOException("Invalid apk file name: " + fileName);
                    }
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    // Progress is recomputed before the end test, so the final -1 read is counted
                    // too. With length 2048 and two 1024-byte reads the bar shows 50, then 100,
                    // then 99, as count becomes 2047.
                    do {
                        int numread = ins.read(buffer);
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        mProgress.setProgress(progress);
                        if (numread <= 0) {
                            // Verification and the installer launch happen inside the loop, before
                            // fos and ins are closed. A mismatched signer finishes without
                            // installing and leaves the file in place.
                            if (hasSameSigner(apkFile.getPath())) {
                                installApk(apkFile.getPath());
                            } else {
                                _isFinished = true;
                            }
                            break;
                        }
                        fos.write(buffer, 0, numread);
                    } while (!cancelUpdate);
                    fos.close();
                    ins.close();
                } else {
                    _isFinished = true;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                _isFinished = true;
            } catch (IOException e) {
                e.printStackTrace();
                _isFinished = true;
            }
            // Reached on every path, including errors and a cancel; Dialog.dismiss may be called
            // from this worker thread.
            mDownloadDialog.dismiss();
        }
    }

    /**
     * On the first call, a failed open or parse leaves mHashMap null, so null is returned and
     * checkUpdate finishes. A missing version key leaves versionCode at 0, missing name or URL
     * keys leave those fields null, and missing descriptions become empty strings.
     */
    private VersionInfo getServerVersionInfo() {
        VersionInfo result = null;
        InputStream inStream = null;
        try {
            URL url = new URL(_urlOfVersionXml);
            inStream = url.openStream();
        } catch (Exception e) {
            e.printStackTrace();
            _isFinished = true;
        }

        // The toast, shown on the main looper, names blocked cleartext HTTP as the cause.
        // Execution continues, and the parse below receives the null stream.
        if (inStream == null) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(_context, "Need to add android:usesCleartextTraffic=\"true\" in AndroidManifest.xml, otherwise can not download xml file.", Toast.LENGTH_LONG).show());

        }

        ParseXmlService service = new ParseXmlService();
        try {
            mHashMap = service.parseXml(inStream);
        } catch (Exception e) {
            e.printStackTrace();
            _isFinished = true;
        }

        if (null != mHashMap) {
            result = new VersionInfo();

            if (mHashMap.containsKey(APK_NAME)) {
                result.apkName = mHashMap.get(APK_NAME);
            } else {
                result.apkName = null;
            }

            if (mHashMap.containsKey(VERSION_CODE)) {
                result.versionCode = Integer.valueOf(mHashMap.get(VERSION_CODE));
            } else if (mHashMap.containsKey(VERSION)) {
                result.versionCode = Integer.valueOf(mHashMap.get(VERSION));
            }

            if (mHashMap.containsKey(VERSION_NAME)) {
                result.versionName = mHashMap.get(VERSION_NAME);
            } else if (mHashMap.containsKey(NAME)) {
                result.versionName = mHashMap.get(NAME);
            }

            if (mHashMap.containsKey(APK_URL)) {
                result.apkUrl = mHashMap.get(APK_URL);
            } else if (mHashMap.containsKey(URL)) {
                result.apkUrl = mHashMap.get(URL);
            }

            if (mHashMap.containsKey(DESCRIPTION_CN)) {
                result.descriptionCn = mHashMap.get(DESCRIPTION_CN);
            } else {
                result.descriptionCn = "";
            }

            if (mHashMap.containsKey(DESCRIPTION_EN)) {
                result.descriptionEn = mHashMap.get(DESCRIPTION_EN);
            } else {
                result.descriptionEn = "";
            }
        }

        return result;
    }

    /**
     * Returns null if _packageName is not installed, which checkUpdate's catch turns into a
     * finished check. apkName stays null because only the server record names a file.
     */
    private VersionInfo getLocalVersionInfo(Context context) {
        try {
            VersionInfo result = new VersionInfo();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(_packageName, 0);
            result.apkName = null;
            result.versionCode = packInfo.versionCode;
            result.versionName = packInfo.versionName;
            return result;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the archive's signatures without installing it. The check fails when the archive can't
     * be parsed, declares another package or has no signatures, or when the installed package has
     * none. The comparison uses sets, so order and repeats don't matter: archive {A} against
     * installed {A} passes, while {A, B} against {A} fails.
     */
    private boolean hasSameSigner(String apkFileFullPath) {
        PackageManager pm = _context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFileFullPath, PackageManager.GET_SIGNATURES);
        if (archive == null || !_packageName.equals(archive.packageName) || archive.signatures == null) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void installApk(String apkFileFullPath) {
        Context context = this._context;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(apkFileFullPath);
        File file = new File(uri.getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, this._packageName + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
