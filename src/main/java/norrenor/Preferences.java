/*
 * Settings screen for theme and timeouts that keeps each preference's summary in line with its
 * stored value. Without the "pro" purchase, changes to theme and the two timeouts are refused with
 * a toast, swipe is disabled and the pro entry opens ActivityPro; with it, the pro entry is
 * removed. A change of theme restarts the main activity, while other changes refresh the
 * summaries.
 */
package norrenor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.norrenor.appguard.IAB;
import com.norrenor.appguard.R;
import com.norrenor.appguard.Util;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the screen is drawn with it from the start.
        setTheme(Util.getTheme(this));
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy, so the activity stops getting change
        // callbacks once it is destroyed.
        prefs.registerOnSharedPreferenceChangeListener(this);

        if (!IAB.isPurchased( "pro", this)) {
            // listener is a field initialised when the object is built, so it is already set when
            // onCreate runs.
            findPreference("theme").setOnPreferenceChangeListener(listener);
            findPreference("con_timeout").setOnPreferenceChangeListener(listener);
            findPreference("req_timeout").setOnPreferenceChangeListener(listener);

            findPreference("swipe").setEnabled(false);
            findPreference("pref.pro").setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(this, ActivityPro.class));
                    return true;
                });
        } else {
            getPreferenceScreen().removePreference(findPreference("pref.pro"));
        }

        updateValues();
    }

    /**
     * Returning false rejects the new value, so the stored preference keeps its old value.
     */
    Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Toast.makeText(Preferences.this, "Upgrade to customize your Throttle", Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Theme changes restart ActivityMain with CLEAR_TOP and close this screen so the new theme
        // is applied.
        if (key.equals("theme")) {
            Intent intent = new Intent(this, ActivityMain.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else
            updateValues();
    }

    @Override
    protected void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void updateValues() {
        ListPreference listPreference = (ListPreference) findPreference("theme");
        // The defaults "auto", "60" and "10" only fill the summaries when nothing is stored yet;
        // any theme value other than auto or light shows as Dark.
        String theme = prefs.getString("theme", "auto");
        if (theme.equals("auto"))
            listPreference.setSummary("Device default");
        else if (theme.equals("light"))
            listPreference.setSummary("Light");
        else
            listPreference.setSummary("Dark");

        String req_timeout = prefs.getString("req_timeout", "60");
        findPreference("req_timeout").setSummary(req_timeout + " seconds");

        String con_timeout = prefs.getString("con_timeout", "10");
        findPreference("con_timeout").setSummary(con_timeout + " minutes");

    }


}
