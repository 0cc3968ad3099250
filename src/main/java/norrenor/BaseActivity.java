/*
 * Applies the theme from Util.getTheme before super.onCreate, so it is in effect before subclasses
 * set their layouts.
 */
package norrenor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrenor.appguard.Util;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Util.getTheme(this));

        super.onCreate(savedInstanceState);
    }
}
