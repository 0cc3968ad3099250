/*
 * Static helpers that each answer one question from a Context or an Intent, through the default
 * preferences, the package manager or the power service. They keep no state, so they may be called
 * in any order from any screen.
 */
package com.norrenor.appguard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Arrays;

public class Util {
    private static final String TAG = "AppGuard.Util";

    /**
     * The activity theme for the "theme" preference: "light", "dark", or "auto" (the default),
     * which follows the device.
     */
    public static int getTheme(Context context) {
        // An unset preference reads as "auto", which no branch names, so it gets the
        // device-following AppTheme.
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("theme", "auto");
        if (theme.equals("light"))
            return R.style.AppTheme_Light;
        else if (theme.equals("dark"))
            return R.style.AppTheme_Dark;
        else
            return R.style.AppTheme;
    }

    /**
     * True when the package requests the INTERNET permission; false for an unknown package.
     */
    public static boolean hasInternet(String packageName, Context context) {
        try {
            // GET_PERMISSIONS is what fills requestedPermissions; without that flag the array
            // stays null and the answer would be false.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // The array is null for a package that requests no permission at all, hence the check
            // before asList.
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET);
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    /**
     * True while the screen is on.
     */
    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    public static void logExtras(Intent intent) {
        // A null intent, or one without extras, logs nothing.
        Bundle extras = (intent == null ? null : intent.getExtras());
        if (extras != null)
            for (String key : extras.keySet())
                Log.d(TAG, "Extra " + key + "=" + extras.get(key));
    }
}
