/*
 * Tests the filter service ServiceData and the ways it is switched: the toolbar start item, the
 * VPN consent result, the always-on, lockdown and private DNS refusals, and the boot broadcast.
 * The "data" flag in the default preferences records whether the filter is on, and "access.list"
 * holds each package's rule. The filter test builds the service from the intent that the static
 * start queued. It then feeds later commands to the same instance and reads the blocked count from
 * its last foreground notification.
 */
package norrenor;

import static org.junit.Assert.*;
import static com.norrenor.appguard.TimeUtilTest.window;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.norrenor.appguard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

/** Jobs 7-9: the filter, switching it on and off, and starting it at boot. */
@RunWith(RobolectricTestRunner.class)
public class ServiceDataTest {
    private Application app;
    private SharedPreferences prefs, access;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        access = app.getSharedPreferences("access.list", Context.MODE_PRIVATE);
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private ActivityMain launch() {
        // No launcher intent here; setup runs the full create-to-resume cycle.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static MenuItem startItem(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_start);
    }

    @Test
    public void startWithConsentGivenThenStop() {
        // A null prepare result means consent is already held, so starting needs no dialog.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain a = c.get();
        ShadowLooper.idleMainLooper();
        // The launch itself is expected to switch the filter on and queue a start command.
        assertTrue(prefs.getBoolean("data", false));
        Intent start = nextService();
        assertEquals(ServiceData.class.getName(), start.getComponent().getClassName());
        assertEquals("start", start.getStringExtra("Command"));
        assertEquals("Stop", startItem(a).getTitle());
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(startItem(a).getIcon()).getCreatedFromResId());

        // Clicking the item while on is expected to clear the flag, stop the service and flip the
        // title and icon back.
        shadowOf(a).clickMenuItem(R.id.menu_start);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("data", true));
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Start", startItem(a).getTitle());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(startItem(a).getIcon()).getCreatedFromResId());

        // Restarting with the flag off must not start the service again.
        c.stop().start();
        assertFalse(prefs.getBoolean("data", true));
        assertNull(nextService());
    }

    @Test
    public void consentDialogOkStartsAndCancelRefuses() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        // Without a preset prepare result the launch asks for consent through
        // startActivityForResult, and the test answers it.
        Intent consent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("VPN request canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("data", true));
        assertNull(nextService());

        // The second start asks again, and RESULT_OK switches the filter on and queues a start.
        c.stop().start();
        consent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("data", false));
        assertEquals("start", nextService().getStringExtra("Command"));
    }

    @Test
    public void alwaysOnLockdownAndPrivateDnsStopThePrepare() {
        ShadowVpnService.setPrepareResult(null);
        // Another package set as the always-on VPN is expected to block the start with a toast and
        // no service.
        Settings.Secure.putString(app.getContentResolver(), "always_on_vpn_app", "com.other.vpn");
        launch();
        assertEquals(app.getString(R.string.msg_always_on), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());

        Settings.Secure.putString(app.getContentResolver(), "always_on_vpn_app", app.getPackageName());
        // Lockdown on this app's own always-on VPN, with the "filter" flag set, gives the lockdown
        // message instead.
        Settings.Secure.putInt(app.getContentResolver(), "always_on_vpn_lockdown", 1);
        prefs.edit().putBoolean("data", false).putBoolean("filter", true).apply();
        launch();
        assertEquals(app.getString(R.string.msg_always_on_lockdown), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());

        prefs.edit().putBoolean("data", false).putBoolean("filter", false).apply();
        // Private DNS in hostname mode is the third refusal.
        Settings.Global.putString(app.getContentResolver(), "private_dns_mode", "hostname");
        launch();
        assertEquals(app.getString(R.string.msg_private_dns), ShadowToast.getTextOfLatestToast());
        assertNull(nextService());
    }

    /**
     * Packages carry no permissions: ServiceData.getBlocked reads every installed package, so only
     * the stored rule matters.
     */
    private void install(String pkg, int rule) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        access.edit().putInt(pkg, rule).apply();
    }

    private static String figure(ServiceData service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The count shown by the filter is the text of the latest foreground notification.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ServiceData run(Intent command) {
        // startCommand passes the queued intent to onStartCommand, whose non-stats command forces
        // a full apply.
        return Robolectric.buildService(ServiceData.class, command).create().startCommand(0, 1).get();
    }

    @Test
    public void filterBlocksBlockAndScheduleInWindowAndFollowsEdits() {
        install("com.block", 2);
        install("com.allow", 1);
        install("com.ask", 0);
        install("com.in", 3);
        install("com.out", 3);
        // com.in's window spans now and com.out's opens in an hour, so com.block plus com.in give
        // 2; Allow (1) and Ask (0) stay open.
        window(app, "com.in", -60, 60);
        window(app, "com.out", 60, 120);
        prefs.edit().putBoolean("data", true).apply();

        ServiceData.start("test", app);
        ServiceData service = run(nextService());
        assertEquals("2 apps blocked now", figure(service));

        // A rule edit re-applies the rules.
        access.edit().putInt("com.allow", 2).apply();
        ServiceData.reload("test", app, false);
        // The reload intent reaches the same instance, and com.allow now set to Block makes 3.
        service.onStartCommand(nextService(), 0, 2);
        assertEquals("3 apps blocked now", figure(service));

        // While an app is on Schedule the rules are checked each minute: here a window closes.
        window(app, "com.in", 60, 120);
        // A Schedule rule makes apply post the next check for 60 seconds later. At 59 seconds the
        // old count stands; at 60 the window of com.in has closed and the rebuild drops the count
        // to 2.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals("3 apps blocked now", figure(service));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("2 apps blocked now", figure(service));

        // reloadStats refreshes the figure from the rules now.
        access.edit().putInt("com.block", 1).apply();
        ServiceData.reloadStats("test", app);
        // stats applies without forcing, yet the set changed: com.block back to Allow leaves only
        // com.allow, so 1.
        service.onStartCommand(nextService(), 0, 3);
        assertEquals("1 apps blocked now", figure(service));

        ServiceData.stop("test", app, false);
        assertEquals(ServiceData.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reloadAndStatsDoNothingWhileOff() {
        // The flag is off by default, so neither call queues an intent.
        ServiceData.reload("test", app, false);
        ServiceData.reloadStats("test", app);
        assertNull(nextService());
    }

    @Test
    public void bootStartsFilterOnlyWhenOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The screen is set on before the broadcast.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        assertNull(nextService());

        prefs.edit().putBoolean("data", true).apply();
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        // With the flag on, boot is expected to queue a start and then a stats command, in that
        // order.
        assertEquals("start", nextService().getStringExtra("Command"));
        assertEquals("stats", nextService().getStringExtra("Command"));
    }
}
