package com.bellarex.psplay.preference.enumeration;

/**
 * The UI language. {@link #AUTO} follows the device locale; every other value
 * forces that language regardless of the system.
 */
public enum Language {
    /**
     * AUTO comes first and is the only value that follows the device locale.
     */
    AUTO,
    EN,
    HE,
    DE,
    FR,
    IT,
    JA,
    KO,
    PT,
    RU,
    ZH_CN,
    ZH_TW,
    ES
}
