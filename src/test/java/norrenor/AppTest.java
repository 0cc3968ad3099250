/*
 * Robolectric tests that drive ActivityMain and the screens it starts as a user would, through
 * clicks, popups, dialogs, menus and preference listeners. setUp installs three fake packages, two
 * of them requesting INTERNET, and seeds "access.list" with last-interactive times plus a rule and
 * speed for com.alpha. AsyncTasks run inline and idle drains every looper, so lists are loaded
 * before any assertion. Results are read back from the shared preferences and from Robolectric's
 * record of started activities and services. That is why several tests first call nextActivity, to
 * drop whatever the launch itself started.
 */
package norrenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.norrenor.appguard.R;
import com.norrenor.appguard.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1-6 and 10-15: the main screen and the screens it opens, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    /**
     * access holds each package's rule and last-interactive time; timer holds schedule windows as
     * pkg:start and pkg:end.
     */
    private SharedPreferences access, timer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        access = app.getSharedPreferences("access.list", Context.MODE_PRIVATE);
        timer = app.getSharedPreferences("timer", Context.MODE_PRIVATE);
        // Runs each AsyncTask on the calling thread at once, so background list loading finishes
        // inside idle rather than on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install("com.alpha", "Alpha", 10057, true);
        install("com.beta", "Beta", 10058, true);
        install("com.gamma", "Gamma", 10059, false);
        // Beta's 1700 is later than Alpha's 1200, which the list test expects to put Beta first;
        // rule 1 shows as "Allow".
        access.edit().putLong("com.alpha:last_interactive", 1200).putLong("com.beta:last_interactive", 1700)
                .putInt("com.alpha", 1).putInt("com.alpha:speed", 5).apply();
    }

    private void install(String pkg, String label, int uid, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only Beta gets a real icon resource; Alpha's 0 lets the row test check that a drawable
        // still appears without one.
        info.applicationInfo.icon = (uid == 10058 ? android.R.drawable.sym_def_app_icon : 0);
        // Gamma requests no INTERNET permission and is expected to stay out of the list.
        if (internet)
            info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void idle() {
        // Twenty rounds, because work run on one looper can post more work to another; background
        // loopers go first, then the main one.
        for (int i = 0; i < 20; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityMain launch() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lvApp);
    }

    private static List<String> shown(Activity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++)
            names.add(((RawApp) list(a).getAdapter().getItem(i)).name);
        return names;
    }

    private static View row(Activity a, int position) {
        // Passing no convertView asks for a fresh row, so its texts reflect the current data.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Clicks the rule label of the row and picks a popup item; the tests expect 0 to mean Ask, 2
     * Block and 3 Schedule.
     */
    private void pick(ActivityMain a, int position, int option) {
        row(a, position).findViewById(R.id.tvSpeed).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(option);
        idle();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void purchase() {
        // commit writes at once, so the next IAB.isPurchased("pro") reads true.
        app.getSharedPreferences("IAB", Context.MODE_PRIVATE).edit().putBoolean("pro", true).commit();
    }

    @Test
    public void mainScreenShowsToolbarSpinnerAndList() {
        ActivityMain a = launch();
        assertNotNull(menu(a).findItem(R.id.menu_search));
        AppCompatSpinner spinner = a.findViewById(R.id.spOne);
        assertEquals("Access", spinner.getAdapter().getItem(0));
        assertEquals("Speed", spinner.getAdapter().getItem(1));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof FragmentApps);
        assertNotNull(list(a));

        // A recreated activity must still hold exactly one FragmentApps, not a restored one plus a
        // newly added one.
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup().recreate();
        int lists = 0;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments())
            lists += f instanceof FragmentApps ? 1 : 0;
        assertEquals(1, lists);
    }

    @Test
    public void appListShowsInternetAppsMostRecentFirst() {
        // 22:00 to 07:00 crosses midnight and is expected as "10:00 PM~07:00 AM" in Beta's status
        // line.
        timer.edit().putLong("com.beta:start", TimeUtil.getTime(22, 0))
                .putLong("com.beta:end", TimeUtil.getTime(7, 0)).apply();
        access.edit().putInt("com.beta", 3).apply();
        ActivityMain a = launch();
        assertEquals(List.of("Beta", "Alpha"), shown(a));
        View beta = row(a, 0), alpha = row(a, 1);
        assertEquals("Schedule", text(beta, R.id.tvSpeed));
        assertEquals("10:00 PM~07:00 AM", text(beta, R.id.tvStatus));
        assertEquals("Allow", text(alpha, R.id.tvSpeed));
        assertEquals(View.GONE, alpha.findViewById(R.id.tvStatus).getVisibility());
        assertNotNull(((android.widget.ImageView) alpha.findViewById(R.id.ivIcon)).getDrawable());
    }

    @Test
    public void searchFiltersByTextUidAndKeywords() {
        ActivityMain a = launch();
        SearchView search = (SearchView) menu(a).findItem(R.id.menu_search).getActionView();
        // Each pair is a query and the expected names. Package name and uid match regardless of
        // case, "allow" and "bound" match Alpha, and "timed" and the capitalized "Allow" match
        // nothing.
        String[][] cases = {{"alp", "Alpha"}, {"COM.BETA", "Beta"}, {"10058", "Beta"},
                {"allow", "Alpha"}, {"bound", "Alpha"}, {"timed", ""}, {"Allow", ""}};
        for (String[] c : cases) {
            search.setQuery(c[0], false);
            idle();
            assertEquals(c[0], c[1], String.join(",", shown(a)));
        }
        // Clearing the query and closing the view is expected to restore the full list.
        search.setQuery("", false);
        search.setIconified(true);
        idle();
        assertEquals(List.of("Beta", "Alpha"), shown(a));
    }

    @Test
    public void ruleFromPopupIsStoredShownAndReloaded() {
        ActivityMain a = launch();
        // Drops the services started by the launch, so the next one is the one the rule change
        // sent.
        shadowOf(app).clearStartedServices();
        // Beta is row 0 because of its later last-interactive time.
        pick(a, 0, 2);
        assertEquals(2, access.getInt("com.beta", 0));
        assertEquals("Block", text(row(a, 0), R.id.tvSpeed));
        assertEquals("reload", shadowOf(app).getNextStartedService().getStringExtra("Command"));
        pick(a, 0, 0);
        assertEquals("Ask", text(row(a, 0), R.id.tvSpeed));
    }

    @Test
    public void scheduleDialogStoresWindow() {
        // Only a start is stored; the dialog is expected to open at 21:30, with the end at its
        // 07:00 default.
        timer.edit().putLong("com.beta:start", TimeUtil.getTime(21, 30)).apply();
        ActivityMain a = launch();
        pick(a, 0, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker start = dialog.findViewById(R.id.time_start), end = dialog.findViewById(R.id.time_end);
        assertEquals(21, start.getHour());
        assertEquals(30, start.getMinute());
        assertEquals(7, end.getHour());
        start.setHour(23);
        end.setHour(6);
        end.setMinute(15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, access.getInt("com.beta", 0));
        // The picker edits give 23:30 to 06:15, a window that wraps past midnight.
        assertEquals("11:30 PM~06:15 AM", text(row(a, 0), R.id.tvStatus));
        assertEquals("Schedule", text(row(a, 0), R.id.tvSpeed));
    }

    @Test
    public void freeScheduleLimitOpensUpgradeUnlessScheduledOrPro() {
        SharedPreferences.Editor e = timer.edit();
        // Ten windows under other package names, which the test expects to reach the free limit on
        // schedules.
        for (int i = 0; i < 10; i++)
            e.putLong("x" + i + ":start", 0);
        e.apply();
        ActivityMain a = launch();
        nextActivity();
        // Row 1 is Alpha, not yet on Schedule, so asking for Schedule opens the upgrade screen
        // instead of the dialog.
        pick(a, 1, 3);
        assertEquals(ActivityPro.class.getName(), nextActivity().getComponent().getClassName());
        // With Alpha already on Schedule, reopening its schedule is expected to be allowed without
        // upgrading.
        access.edit().putInt("com.alpha", 3).apply();
        ActivityMain b = launch();
        nextActivity();
        pick(b, 1, 3);
        assertNull(nextActivity());
        purchase();
        // After purchase, Beta can also be scheduled past the limit, and the dialog shows.
        pick(b, 0, 3);
        assertNull(nextActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void spinnerReloadsList() {
        ActivityMain a = launch();
        // Delta is installed after the list was loaded, so it only appears if the spinner change
        // reloads the list.
        install("com.delta", "Delta", 10060, true);
        ((AppCompatSpinner) a.findViewById(R.id.spOne)).setSelection(1);
        idle();
        assertTrue(shown(a).contains("Delta"));
    }

    @Test
    public void shareSendsStoreLink() {
        ActivityMain a = launch();
        nextActivity();
        shadowOf(a).clickMenuItem(R.id.menu_share);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is expected to carry the store link for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.norrenor.appguard"));
    }

    @Test
    public void upgradeItemOpensProAndHidesWhenPurchased() {
        ActivityMain a = launch();
        nextActivity();
        assertTrue(menu(a).findItem(R.id.menu_upgrade).isVisible());
        assertFalse(menu(a).findItem(R.id.menu_debug).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_upgrade);
        Intent pro = nextActivity();
        assertEquals(ActivityPro.class.getName(), pro.getComponent().getClassName());
        // Building ActivityPro from the intent checks that it starts without error.
        Robolectric.buildActivity(ActivityPro.class, pro).setup();
        purchase();
        // The menu is rebuilt, so the upgrade item's visibility is read again after purchase.
        a.invalidateOptionsMenu();
        idle();
        assertFalse(menu(a).findItem(R.id.menu_upgrade).isVisible());
    }

    @Test
    public void settingsRefuseFreeChanges() {
        ActivityMain a = launch();
        nextActivity();
        shadowOf(a).clickMenuItem(R.id.menu_customize);
        Preferences p = Robolectric.buildActivity(Preferences.class, nextActivity()).setup().get();
        assertEquals("Device default", p.findPreference("theme").getSummary());
        assertEquals("60 seconds", p.findPreference("req_timeout").getSummary());
        assertEquals("10 minutes", p.findPreference("con_timeout").getSummary());
        Preference theme = p.findPreference("theme");
        // Without pro the listener returns false, which keeps the old value, and shows an upgrade
        // toast.
        assertFalse(theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "dark"));
        assertEquals("Upgrade to customize your Throttle", ShadowToast.getTextOfLatestToast());
        assertFalse(p.findPreference("swipe").isEnabled());
        Preference pro = p.findPreference("pref.pro");
        pro.getOnPreferenceClickListener().onPreferenceClick(pro);
        assertEquals(ActivityPro.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void settingsWithProRestartMainInNewTheme() {
        purchase();
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        assertNull(p.findPreference("pref.pro"));
        // With pro no listener is set, so any theme value is accepted.
        assertNull(p.findPreference("theme").getOnPreferenceChangeListener());
        // Writing the preference directly is expected to restart ActivityMain and finish the
        // settings screen, so the new theme takes effect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("theme", "dark").commit();
        assertEquals(ActivityMain.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
        ActivityMain a = launch();
        android.util.TypedValue light = new android.util.TypedValue();
        a.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 shows that the dark style was applied.
        assertEquals(0, light.data);
    }

    @Test
    public void themePreferencePicksStyle() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Expected style ids are stored as strings so the table can be a String array; they are
        // parsed back below.
        String[][] cases = {{"auto", "" + R.style.AppTheme}, {"light", "" + R.style.AppTheme_Light},
                {"dark", "" + R.style.AppTheme_Dark}};
        for (String[] c : cases) {
            prefs.edit().putString("theme", c[0]).commit();
            assertEquals(c[0], Integer.parseInt(c[1]), com.norrenor.appguard.Util.getTheme(app));
        }
    }

    private static View button(Activity a, String word) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view shows the word, which fails the test.
        return found.get(0);
    }

    @Test
    public void tetherButtonOpensTetherScreen() {
        ActivityMain a = launch();
        nextActivity();
        button(a, "Tether").performClick();
        Intent tether = nextActivity();
        assertEquals(ActivityTether.class.getName(), tether.getComponent().getClassName());
        ActivityTether t = Robolectric.buildActivity(ActivityTether.class, tether).setup().get();
        // A non-empty t1 text shows that the tether screen filled in its content.
        assertFalse(((TextView) t.findViewById(R.id.t1)).getText().toString().isEmpty());
    }

    @Test
    public void downloadsButtonToastsFirstTitle() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The button is expected to toast the first download's title, here "report.pdf", and to
        // end with a toast reading "title".
        dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/report.pdf")).setTitle("report.pdf"));
        ActivityMain a = launch();
        button(a, "Downloads").performClick();
        assertTrue(ShadowToast.showedToast("report.pdf"));
        assertEquals("title", ShadowToast.getTextOfLatestToast());
    }
}
