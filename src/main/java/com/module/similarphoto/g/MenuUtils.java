package com.module.similarphoto.g;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {

    /**
     * A utility method to tint each action item to a color
     *
     * @param menu  The menu whose icons are tinted
     * @param color The color to tint with
     */
    public static void setMenuColor(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            tintMenuItem(color, item);
        }
    }

    /**
     * Handle setting the color of individual {@link MenuItem}
     *
     * @param color The color to tint with
     * @param item  The item whose icon is tinted
     */
    private static void tintMenuItem(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            Drawable wrapped = DrawableCompat.wrap(drawable);
            // mutate() keeps the tint from spreading to other users of the same icon resource.
            drawable.mutate();
            DrawableCompat.setTint(wrapped, color);
            item.setIcon(wrapped);
        }
    }
}
