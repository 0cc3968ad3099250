/*
 * Broadcast receiver that starts ServiceData when the "data" preference is on, off by default, and
 * reloads its stats when Util.isInteractive reports the device is interactive. Any Throwable is
 * caught and logged so the receiver does not crash.
 */
package norrenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrenor.appguard.Util;

public class ReceiverAutostart extends BroadcastReceiver {
    private static final String TAG = "NetFire.Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received " + intent);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            boolean enabled = prefs.getBoolean("data",false);
            if(enabled)
                ServiceData.start( "receiver", context);
            // This check does not depend on the one above, so stats reload even when the service
            // was not started here.
            if(Util.isInteractive( context))
                ServiceData.reloadStats( "receiver", context);

        } catch (Throwable ex) {
            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
        }
    }
}
