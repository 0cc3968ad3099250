package norrenor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norrenor.appguard.R;

/**
 * Extends AppCompatActivity directly rather than BaseActivity, so no theme from Util is applied here.
 */
public class ActivityTether extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.z_activity_tether);
    }
}
