/*
 * Constant-only interface of string keys for the OK, cancel, apply and save actions and for font
 * settings.
 */
package ru.ZalteVio.JCP.pref;

public interface PrefKeys {
    public static final String okKey = "OKKey";
    public static final String cancelKey = "CANCELKey";
    public static final String applyKey = "APPLYKey";
    public static final String saveKey = "SAVEKey";
    public final static String smallFont = "SmallFont";
    public final static String mediumFont = "MediumFont";
    public final static String fontType = "FontType";
};
