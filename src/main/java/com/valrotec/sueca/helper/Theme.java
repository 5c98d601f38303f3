/*
 * Maps the stored theme preference to drawable resources. setDefaultTheme writes the preference
 * once; each getter parses prefTheme as an integer, where 1 picks the Christmas variant and any
 * other number picks the standard one.
 */
package com.valrotec.sueca.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenviza.sueca.R;

public class Theme {

    /**
     * The isForcedTheme1 flag makes this run only once per preference store. An existing prefTheme
     * is kept; otherwise the default_theme resource is written. commit writes synchronously, so
     * the getters see the value right away.
     */
    public static void setDefaultTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isForcedTheme1 = sharedPreferences.getBoolean("isForcedTheme1", false);
        if (!isForcedTheme1) {
            // persist the current (or default) theme once
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("isForcedTheme1", true);
            editor.putString("prefTheme", sharedPreferences.getString("prefTheme", context.getString(R.string.default_theme)));
            editor.commit();
        }
    }

    public static int getBackground(Context context) {
        // prefTheme is stored as a string, and parseInt throws NumberFormatException if it is not
        // a whole number. Example: "1" gives the Christmas background and "0" gives the plain one.
        int theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTheme", context.getString(R.string.default_theme)));
        switch (theme) {
            case 1:
                return R.drawable.green_background_christmas;
            default:
                return R.drawable.green_background;
        }
    }

    /**
     * Same parse and choice as getBackground, here for the vertical card back.
     */
    public static int getBackcard_Vertical(Context context) {
        int theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTheme", context.getString(R.string.default_theme)));
        switch (theme) {
            case 1:
                return R.drawable.back_red_vertical_christmas;
            default:
                return R.drawable.back_red_vertical;
        }
    }

    /**
     * Same choice again, for the horizontal card back.
     */
    public static int getBackcard_Horizontal(Context context) {
        int theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTheme", context.getString(R.string.default_theme)));
        switch (theme) {
            case 1:
                return R.drawable.back_red_horizontal_christmas;
            default:
                return R.drawable.back_red_horizontal;
        }
    }

    /**
     * Same choice for the second horizontal card back resource.
     */
    public static int getBackcard_Horizontal2(Context context) {
        int theme = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("prefTheme", context.getString(R.string.default_theme)));
        switch (theme) {
            case 1:
                return R.drawable.back_red_horizontal2_christmas;
            default:
                return R.drawable.back_red_horizontal2;
        }
    }

}
