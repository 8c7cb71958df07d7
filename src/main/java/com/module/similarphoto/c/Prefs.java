/*
 * Static getters and setters over one private SharedPreferences file, SYSTEM_PREFS, for the
 * access-rights flag, the similarity threshold and the SD card grant (enabled flag, root URI,
 * display name). Each setter calls commit, so the write has finished before it returns and a
 * following getter sees the new value. Keys never written read as the defaults passed to each
 * getter.
 */
package com.module.similarphoto.c;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * {@link SharedPreferences} 유틸리티. Key Value를 통해 해당 Pref에 접근 관련한 메소드를 제공한다.
 */
public class Prefs {
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("SYSTEM_PREFS", Context.MODE_PRIVATE);
    }

    private static final String PREF_SHOW_ACCESS_RIGHTS = "PREF_SHOW_ACCESS_RIGHTS";

    public static boolean isShowAccessRights(Context context) {
        return getPrefs(context).getBoolean(PREF_SHOW_ACCESS_RIGHTS, false);
    }

    public static void setShowAccessRights(Context context, boolean show) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(PREF_SHOW_ACCESS_RIGHTS, show);
        editor.commit();
    }

    private static final String PREF_THRESHOLD      = "PREF_THRESHOLD"; // 중복된 사진 찾기 임계값
    /**
     * SettingActivity shows the threshold plus 90, so this default appears as 95 %.
     */
    private static final int    DEFAULT_THRESHOLD   = 5;  // 중복된 사진 찾기 임계값 기본값

    public static int getThreshold(Context context) {
        return getPrefs(context).getInt(PREF_THRESHOLD, DEFAULT_THRESHOLD);
    }

    public static void setThreshold(Context context, int threshold) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(PREF_THRESHOLD, threshold);
        editor.commit();
    }

    /**
     * SettingActivity sets the enabled flag true only after a persistable URI grant succeeds. It
     * reads the flag back to set its switch.
     */
    private static final String PREF_SDCARD_ENABLED         = "PREF_SDCARD_ENABLED";    // Sdcard에 기록이 가능한 플래그
    private static final String PREF_SDCARD_ROOT_URI        = "PREF_SDCARD_ROOT_URI";   // Sdcard에 접근하기 위한 URI
    private static final String PREF_SDCARD_DISPLAY_NAME    = "PREF_SDCARD_DISPLAY_NAME";  // Sdcard의 표시 이름

    public static boolean isSdcardEnabled(Context context) {
        return getPrefs(context).getBoolean(PREF_SDCARD_ENABLED, false);
    }
    public static void setSdcardEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(PREF_SDCARD_ENABLED, enabled);
        editor.commit();
    }

    public static String getSdcardRootUri(Context context) {
        return getPrefs(context).getString(PREF_SDCARD_ROOT_URI, "");
    }
    public static void setSdcardRootUri(Context context, String rootUri) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(PREF_SDCARD_ROOT_URI, rootUri);
        editor.commit();
    }

    public static String getSdcardDisplayName(Context context) {
        return getPrefs(context).getString(PREF_SDCARD_DISPLAY_NAME, "");
    }
    public static void setSdcardDisplayName(Context context, String displayName) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(PREF_SDCARD_DISPLAY_NAME, displayName);
        editor.commit();
    }
}
