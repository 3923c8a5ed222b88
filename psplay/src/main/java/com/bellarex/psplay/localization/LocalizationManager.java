/*
 * Looks up user-facing text in the "strings" resource bundle for the language chosen in
 * preferences, with an English path for callers that ask for it. A lazily built single instance
 * picks the locale and loads the bundle on first use, then keeps both for the rest of the run, so
 * a later language change in preferences does not reach it. Every lookup logs failures and returns
 * "Error finding text" instead of throwing; the formatting variants pass their arguments to
 * String.format.
 */
package com.bellarex.psplay.localization;

import com.bellarex.psplay.preference.PreferenceManager;
import com.bellarex.psplay.preference.enumeration.Language;

import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tinylog.Logger;

public class LocalizationManager {
    private static LocalizationManager instance;

    private final ResourceBundle resourceBundle;
    private final Locale currentLocale;

    private static final String BASE_NAME = "strings";

    private LocalizationManager() {
        Language appLanguage = PreferenceManager.getInstance().getAppLanguage();
        currentLocale = getLocale(appLanguage);
        resourceBundle = ResourceBundle.getBundle(BASE_NAME, currentLocale);
    }

    /**
     * Creates the instance on the first call only; every static lookup goes through here.
     */
    private static LocalizationManager getInstance() {
        if (instance == null) {
            instance = new LocalizationManager();
        }
        return instance;
    }

    public static ResourceBundle getResourceBundle() {
        return getInstance().getBundle();
    }

    public static String getString(String key) {
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException | ClassCastException e) {
            Logger.error(e, "Could not load resource string for key {}", key);
        }
        return "Error finding text";
    }

    /**
     * The English path loads the bundle through ResourceBundle.getBundle on each call rather than
     * using the cached one.
     */
    public static String getString(String key, boolean useDefaultLocale) {
        if (useDefaultLocale) {
            try {
                return ResourceBundle.getBundle(BASE_NAME,
                        Locale.ENGLISH).getString(key);
            } catch (MissingResourceException | ClassCastException e) {
                Logger.error(e, "Could not load resource string for key {}", key);
            }
            return "Error finding text";
        } else {
            return getString(key);
        }
    }

    /**
     * Answers false, not an error, when the key is absent; an exception while checking also yields
     * false.
     */
    public static boolean hasString(String key) {
        try {
            return getResourceBundle().containsKey(key);
        } catch (MissingResourceException | ClassCastException e) {
            Logger.error(e, "Could not check if resource string for key {} is present", key);
        }
        return false;
    }

    /**
     * The key's text is used as a format string, e.g. "%s of %s" with "2" and "5" gives "2 of 5";
     * a mismatched pattern throws IllegalFormatException, which is caught like a missing key.
     */
    public static String getString(String key, String... objects) {
        try {
            final String string = getResourceBundle().getString(key);
            return String.format(string, (Object[]) objects);
        } catch (MissingResourceException | ClassCastException | IllegalFormatException e) {
            Logger.error(e, "Could not load resource string for key {}", key);
        }
        return "Error finding text";
    }

    public static String getString(String key, boolean useDefaultLocale, String... objects) {
        if (useDefaultLocale) {
            try {
                final String string = ResourceBundle.getBundle(BASE_NAME,
                        Locale.ENGLISH).getString(key);
                return String.format(string, (Object[]) objects);
            } catch (MissingResourceException | ClassCastException | IllegalFormatException e) {
                Logger.error(e, "Could not load resource string for key {}", key);
            }
            return "Error finding text";
        } else {
            return getString(key, objects);
        }
    }

    public static String getCurrentLocaleLanguageTag() {
        Locale locale = getInstance().currentLocale;
        if (locale == null) {
            // Locale.ROOT yields the language tag "und", so English, which maps to ROOT, also ends
            // up as "en" below.
            return "en";
        }
        // For example, SIMPLIFIED_CHINESE yields "zh-CN".
        String result = locale.toLanguageTag();
        if (result.isEmpty() || "und".equals(result)) {
            return "en";
        }
        return result;
    }

    private ResourceBundle getBundle() {
        return resourceBundle;
    }

    /**
     * Maps the preference to a Locale: English uses ROOT, so the base strings bundle is requested
     * directly, and languages without a case fall back to the JVM default locale. A null language
     * throws NullPointerException from the switch.
     */
    public Locale getLocale(Language language) {
        return switch (language) {
            case EN -> Locale.ROOT;
            case HE -> Locale.of("he");
            case DE -> Locale.GERMAN;
            case FR -> Locale.FRENCH;
            case IT -> Locale.ITALIAN;
            case JA -> Locale.JAPANESE;
            case KO -> Locale.KOREAN;
            case PT -> Locale.of("pt");
            case RU -> Locale.of("ru");
            case ZH_CN -> Locale.SIMPLIFIED_CHINESE;
            case ZH_TW -> Locale.TRADITIONAL_CHINESE;
            case ES -> Locale.of("es");
            default -> Locale.getDefault();
        };
    }
}
