package com.bratanor.utils;

import com.bratanor.application.SRApplication;

import java.util.Locale;

public class LocaleUtils {

    /**
     * This is read once, at class load, from the application's configuration, so SRApplication
     * must exist before first use.
     */
    static Locale currentLocale = null;

    static {
        currentLocale = SRApplication.getInstance().getResources().getConfiguration().locale;
    }

    public static Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * Check if the locale has changed and if so, sets the new locale
     * @param locale new locale
     * @return true if changed, else false.
     */
    public static boolean isLocaleChanged(Locale locale) {
        // A null argument never replaces the stored locale, and it returns false.
        if (locale != null && !currentLocale.equals(locale)) {
            currentLocale = locale;
            return true;
        } else {
            return false;
        }
    }
}
