package com.module.similarphoto.g;

import android.content.Context;

/**
 * Holds the application context for the whole process, so classes that outlive any one screen can
 * reach it.
 */
public class AppContextHolder {
    private static Context context;

    public static void init(Context context) {
        AppContextHolder.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
