/*
 * Hosts the TV home screen. The base activity attaches a TvHomeFragment into the root container,
 * and this activity forwards Back presses and new intents to that fragment.
 */
package yo.tv;

import base.FragmentHostActivity;

import android.content.Intent;
import android.os.Bundle;

import app.config2.ErrorReporter;

import app.core.HostController;

import app.device.DeviceInfo;
import app.config2.Log2;

import yo.app.R;

public class TvActivity extends FragmentHostActivity<TvHomeFragment> {

    public TvActivity() {
        super(HostController.getInstance().host, R.id.tv_root_fragment);

        Log2.log("TvActivity()");
        // Also read by TvLocationSuggestionProvider, which answers queries only while this is set.
        DeviceInfo.isTv = true;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.tv_activity);

        Log2.logFormat("TvActivity", "doCreate: %s", this.getIntent());

    }

    @Override
    public void onBackPressed() {
        TvHomeFragment fragment = (TvHomeFragment) this.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // The fragment gets the first chance at Back; the activity's default handling runs only
        // when the fragment returns false.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TvHomeFragment fragment = (TvHomeFragment) this.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        // Without a root fragment the intent is dropped and reported together with its text.
        if (fragment == null) {
            ErrorReporter.setValue("newIntent", intent != null ? intent.toString() : null);
            ErrorReporter.report(new IllegalStateException("Root fragment missing"));
        }
        else {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    protected TvHomeFragment createFragment(Bundle savedInstanceState) {
        return new TvHomeFragment();
    }
}
