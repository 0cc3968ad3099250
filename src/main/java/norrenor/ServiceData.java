package norrenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.norrenor.appguard.R;
import com.norrenor.appguard.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter. Only the apps that are blocked now are routed into the tunnel, where nothing
 * forwards their traffic; every other app keeps its network.
 */
public class ServiceData extends VpnService {
    private static final String TAG = "NetFire.Service";
    private static final String EXTRA_COMMAND = "Command";
    private static final String EXTRA_REASON = "Reason";
    private static final String CHANNEL = "filter";
    private static final int NOTIFY_ID = 1;

    private ParcelFileDescriptor vpn = null;
    private List<String> blocked = new ArrayList<>();
    private boolean scheduled = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = () -> apply(false);

    public static void start(String reason, Context context) {
        command(reason, "start", context);
    }

    /**
     * Re-applies the rules while the filter is on; never starts it. The boolean is kept for the
     * callers and not read.
     */
    public static void reload(String reason, Context context, boolean ignored) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("data", false))
            command(reason, "reload", context);
    }

    /**
     * The boolean is kept for the callers and not read.
     */
    public static void stop(String reason, Context context, boolean ignored) {
        Log.i(TAG, "Stop reason=" + reason);
        context.stopService(new Intent(context, ServiceData.class));
    }

    public static void reloadStats(String reason, Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("data", false))
            command(reason, "stats", context);
    }

    private static void command(String reason, String command, Context context) {
        Intent intent = new Intent(context, ServiceData.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Filter", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with no intent; that counts as a start.
        String command = (intent == null ? "start" : intent.getStringExtra(EXTRA_COMMAND));
        Log.i(TAG, "Command " + command + " reason=" + (intent == null ? null : intent.getStringExtra(EXTRA_REASON)));
        apply(!"stats".equals(command));
        return START_STICKY;
    }

    /**
     * Rebuilds the tunnel for the apps blocked now, or only when that set changed unless always
     * is set, then shows the figure in the notification.
     */
    private void apply(boolean always) {
        List<String> now = getBlocked();
        if (always || !now.equals(blocked)) {
            blocked = now;
            ParcelFileDescriptor prev = vpn;
            vpn = null;
            // With no app blocked no tunnel is held: an empty allowed list would take every app.
            if (!blocked.isEmpty())
                try {
                    Builder builder = new Builder();
                    builder.setSession("AppGuard");
                    builder.addAddress("10.1.10.1", 32);
                    builder.addRoute("0.0.0.0", 0);
                    for (String pkg : blocked)
                        try {
                            builder.addAllowedApplication(pkg);
                        } catch (PackageManager.NameNotFoundException ex) {
                            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
                        }
                    vpn = builder.establish();
                    if (vpn == null)
                        Log.e(TAG, "establish refused");
                } catch (Throwable ex) {
                    Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
                }
            close(prev);
        }
        startForeground(NOTIFY_ID, getNotification());

        // While any app is on Schedule the rules are checked each minute, so the tunnel follows
        // the opening and closing of its window.
        handler.removeCallbacks(tick);
        if (scheduled)
            handler.postDelayed(tick, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Installed apps whose rule blocks them now: Block (2), or Schedule (3) inside its window.
     */
    private List<String> getBlocked() {
        SharedPreferences prefs = getSharedPreferences("access.list", Context.MODE_PRIVATE);
        List<String> list = new ArrayList<>();
        scheduled = false;
        for (PackageInfo info : getPackageManager().getInstalledPackages(0)) {
            int rule = prefs.getInt(info.packageName, 0);
            scheduled |= (rule == 3);
            if (rule == 2 || (rule == 3 && TimeUtil.isRuleInTime(this, info.packageName)))
                list.add(info.packageName);
        }
        return list;
    }

    private Notification getNotification() {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
                .setContentTitle("Filter on")
                .setContentText(blocked.size() + " apps blocked now")
                .setOngoing(true)
                .build();
    }

    private void close(ParcelFileDescriptor pfd) {
        if (pfd != null)
            try {
                pfd.close();
            } catch (Throwable ex) {
                Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
            }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        close(vpn);
        vpn = null;
        super.onDestroy();
    }
}
