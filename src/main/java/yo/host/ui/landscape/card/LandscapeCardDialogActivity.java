/*
 * Shows a landscape card with the same layout, container and fragment setup as
 * LandscapeCardActivity.
 */
package yo.host.ui.landscape.card;

import android.os.Bundle;

import settings.SettingsBaseActivity;
import app.landscape.card.LandscapeCardFragment;
import app.core.HostController;

import yo.app.R;

public final class LandscapeCardDialogActivity extends SettingsBaseActivity<LandscapeCardFragment> {

  public LandscapeCardDialogActivity() {
    super(HostController.getInstance().mainContext, R.id.fragment_container);
  }

  @Override
  protected void doCreate(Bundle savedInstanceState) {
    setContentView(R.layout.landscape_card_activity);
  }

  @Override
  protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
    LandscapeCardFragment fragment = new LandscapeCardFragment();
    // The launch intent's extras become the fragment's arguments, so callers pass the card's
    // parameters in the intent.
    fragment.setArguments(getIntent().getExtras());
    return fragment;
  }

}
