/*
 * Holds one version record, filled by UpdateManager from the server XML or from PackageManager;
 * getDescription returns descriptionCn only when the language environment equals zh_CN, and
 * descriptionEn otherwise.
 */
package cn.dalbenor.lib;

import android.content.Context;

import cn.dalbenor.lib.util.LanguageAndCountry;

class VersionInfo {
    public int versionCode;
    public String versionName;
    public String apkName;
    public String apkUrl;
    public String descriptionCn;
    public String descriptionEn;

    public String getDescription(Context context) {
        if (LanguageAndCountry.getLanguageEnv().equals(LanguageAndCountry.zh_CN)) {
            return descriptionCn;
        }
        else {
            return descriptionEn;
        }
    }
}
