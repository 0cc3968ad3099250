/*
 * Main screen that hosts the app list fragment, a spinner that switches the list's mode, and a
 * menu whose Start/Stop item turns the VPN service on and off through the "data" preference.
 * Starting runs through prepare, which checks the always-on VPN and private DNS settings and then
 * asks VpnService for consent. Consent arrives in onActivityResult with request code 3, either
 * from the system dialog or from a direct call when consent already exists, and that method starts
 * ServiceData. A preference listener rebuilds the menu so its title and icon follow "data".
 */
package norrenor;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.norrenor.appguard.IAB;
import com.norrenor.appguard.R;
import com.norrenor.appguard.Util;

public class ActivityMain extends BaseActivity {

    private FragmentApps fragmentApps;

    /**
     * Held in a field so the same instance can be unregistered in onDestroy; any change to the
     * default preferences, including the "data" writes in prepare and onActivityResult, rebuilds
     * the options menu.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = (sharedPreferences, key) -> invalidateOptionsMenu();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // After a rotation the restored list is reused, so no second one is added over it.
        fragmentApps = (FragmentApps) getSupportFragmentManager().findFragmentById(R.id.frame);
        if (fragmentApps == null) {
            fragmentApps = FragmentApps.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame, fragmentApps)
                    .commit();
        }

        // Paired with the unregister call in onDestroy; between the two, every preference write
        // refreshes the menu.
        getPrefs().registerOnSharedPreferenceChangeListener(listener);


        prepareSpinner();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start while "data" is false, unless the user stopped the filter from the
        // menu. The flag is written before prepare so this does not repeat while the VPN consent
        // dialog covers the activity.
        if (!getPrefs().getBoolean("data", false) && !getPrefs().getBoolean("stopped", false)) {
            getPrefs().edit().putBoolean("data", true).apply();
            prepare(true);
        }
    }

    private void prepareSpinner(){
        AppCompatSpinner spinner = findViewById(R.id.spOne);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"Access", "Speed"}));

        // Spinner item selection Listener
        addListenerOnSpinnerItemSelection(spinner);
    }

    private void addListenerOnSpinnerItemSelection(AppCompatSpinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Spinner positions map straight to fragment modes (0 "Access", 1 "Speed"); the
                // check skips reloading the list when the spinner reports its initial selection
                // and that already matches the fragment's mode.
                if (position != fragmentApps.getMode()){
                    fragmentApps.setMode(position);
                    fragmentApps.updateApplicationList(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void onShare(View view){
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        // A query with no filter returns every download the DownloadManager knows; only the first
        // row's title is logged and shown.
        Cursor c = dm.query(q);
        if (c.moveToFirst()) {
            String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            Log.d("ActivityMain", "downloading: " + title);
            Toast.makeText(this, title, Toast.LENGTH_SHORT).show();
        }
        c.close();
        Toast.makeText(this, "title", Toast.LENGTH_SHORT).show();

    }

    private void share() {
        // Any exception, such as no app able to handle ACTION_SEND, is swallowed, so the menu tap
        // then does nothing.
        try {
            String text = "Save your data with DataLes for longer lasting plan!\n" +
                    " install it from:";
            String url = "http://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dshared%26utm_campaign%3Dsharednew";
            String body = String.format("%s \n %s", text, url);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
        } catch (Exception ignored) {
        }
    }

    public void onTether(View view){
        startActivity(new Intent(ActivityMain.this, ActivityTether.class));
    }

    /**
     * The same default preference store is read in prepare and onActivityResult, so "data",
     * "stopped" and "filter" are shared by all three.
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        getPrefs().unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reads "data" to choose the item: true shows "Stop" with a stop icon, false shows "Start"
        // with a play icon.
        menu.findItem(R.id.menu_start).setTitle(getPrefs().getBoolean("data", false) ? "Stop" : "Start");
        menu.findItem(R.id.menu_start).setIcon(getPrefs().getBoolean("data", false) ? R.drawable.ic_stop_black_24dp : R.drawable.ic_play_arrow_black_24dp);

        // The upgrade item disappears once IAB reports the "pro" purchase.
        if (IAB.isPurchased("pro", this))
            menu.findItem(R.id.menu_upgrade).setVisible(false);

        // The debug item is hidden on every menu build.
        menu.findItem(R.id.menu_debug).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_start) {
            boolean filter = getPrefs().getBoolean("data", false);
            // "data" takes the new state and "stopped" the old one. Stopping (data true) writes
            // data=false and stopped=true, so onStart no longer starts the filter; starting writes
            // data=true and stopped=false.
            getPrefs().edit().putBoolean("data", !filter).putBoolean("stopped", filter).apply();
            prepare(!filter);
            invalidateOptionsMenu();
            return true;
        }

        if (item.getItemId() == R.id.menu_share) {
            share();
            return true;
        }

        if (item.getItemId() == R.id.menu_upgrade) {

            Intent intent = new Intent(ActivityMain.this, ActivityPro.class);
            startActivity(intent);
            return true;
        }

        if (item.getItemId() == R.id.menu_debug) {
            getPrefs().edit().putBoolean("debug_iab", !getPrefs().getBoolean("debug_iab", false)).apply();

            return true;
        }

        if (item.getItemId() == R.id.menu_customize) {
            Intent intent = new Intent(ActivityMain.this, Preferences.class);
            startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * enable=true runs the setting checks and the consent request; enable=false stops ServiceData.
     */
    private void prepare(boolean enable) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Written first so the listener refreshes the menu at once; onActivityResult and the
        // failure branches below overwrite it.
        prefs.edit().putBoolean("data", enable).apply();

        if (enable) {
            // Check always-on
            String alwaysOn = Settings.Secure.getString(getContentResolver(), "always_on_vpn_app");
            Log.i("ActivityMain", "Always-on=" + alwaysOn);

            // An empty value means no always-on VPN is set. If another package holds always-on,
            // starting is refused. If this package holds it, starting is refused only when
            // "filter" is on and lockdown is non-zero.
            if (!TextUtils.isEmpty(alwaysOn)){
                if (getPackageName().equals(alwaysOn)) {
                    if (prefs.getBoolean("filter", false)) {
                        int lockdown = Settings.Secure.getInt(getContentResolver(), "always_on_vpn_lockdown", 0);
                        Log.i("ActivityMain", "Lockdown=" + lockdown);

                        if (lockdown != 0) {
                            invalidateOptionsMenu();
                            Toast.makeText(this, R.string.msg_always_on_lockdown, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    invalidateOptionsMenu();
                    Toast.makeText(this, R.string.msg_always_on, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            // Check private DNS
            String private_dns_mode = Settings.Global.getString(getContentResolver(), "private_dns_mode");
            Log.i("ActivityMain", "Private DNS mode=" + private_dns_mode);
            // A missing setting counts as "off"; any other mode refuses the start with a message.
            if (!"off".equals(private_dns_mode == null ? "off" : private_dns_mode)) {
                invalidateOptionsMenu();
                Toast.makeText(this, R.string.msg_private_dns, Toast.LENGTH_LONG).show();
                return;
            }

            // Prepare VPN service
            try {
                // A null intent means consent was already granted, so the result is delivered by
                // calling onActivityResult directly with request 3 and RESULT_OK, the same path
                // the dialog takes on approval.
                Intent prepare = VpnService.prepare(this);
                if (prepare == null) {
                    Log.i("ActivityMain", "Prepare done");
                    onActivityResult(3, RESULT_OK, null);
                } else {
                    // Show dialog
                    Log.i("ActivityMain", "Start intent=" + prepare);
                    try {
                        // Request code 3 links the dialog's answer to the branch in
                        // onActivityResult.
                        startActivityForResult(prepare, 3);
                    } catch (Throwable ex) {
                        // Prepare failed
                        Log.e("ActivityMain", ex.toString() + "\n" + Log.getStackTraceString(ex));
                        // A dialog that cannot be launched is reported as a cancel, and "data" is
                        // then set back to false.
                        onActivityResult(3, RESULT_CANCELED, null);
                        prefs.edit().putBoolean("data", false).apply();
                    }
                }
            } catch (Throwable ex) {
                // Prepare failed
                Log.e("ActivityMain", ex.toString() + "\n" + Log.getStackTraceString(ex));
                prefs.edit().putBoolean("data", false).apply();
                invalidateOptionsMenu();
            }
        } else {
            // Clears "data" and stops the service.
            prefs.edit().putBoolean("data", false).apply();
            ServiceData.stop("switch off", this, false);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("ActivityMain", "onActivityResult request=" + requestCode + " result=" + resultCode + " ok=" + (resultCode == RESULT_OK));
        Util.logExtras(data);

        if (requestCode == 3) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // "data" records whether consent was granted. RESULT_OK starts ServiceData, and
            // RESULT_CANCELED shows a toast; any other result code only sets "data" to false.
            prefs.edit().putBoolean("data", resultCode == RESULT_OK).apply();

            if (resultCode == RESULT_OK) {
                ServiceData.start("prepared", this);
            } else if (resultCode == RESULT_CANCELED)
                Toast.makeText(this, "VPN request canceled", Toast.LENGTH_LONG).show();
        }
    }
}
