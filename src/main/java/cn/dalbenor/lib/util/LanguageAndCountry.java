package cn.dalbenor.lib.util;

import java.util.Locale;

public class LanguageAndCountry {
    public static final String zh_CN = "zh_CN";

    /**
     * The current locale as "language_COUNTRY", e.g. "zh_CN" or "en_US".
     */
    public static String getLanguageEnv() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
