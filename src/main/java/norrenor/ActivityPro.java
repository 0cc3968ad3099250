package norrenor;

import android.os.Bundle;

import com.norrenor.appguard.R;

/**
 * Shows what the "pro" upgrade unlocks. Nothing can be bought here, so it offers no purchase.
 */
public class ActivityPro extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_pro);
    }
}
