/*
 * Base fragment for screens held in the back stack. It exposes an active flag and declares the
 * hooks each screen must supply for new intents, refresh, busy state and pending changes.
 */
package app.backstack;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class HostFragment extends Fragment {
    protected boolean active = false;
    protected boolean keepState = true;
    protected View view;

    public boolean isActive() {
        return active;
    }

    public abstract void onNewIntent(Intent intent);

    public abstract void refresh();

    public abstract void setBusy(boolean value);

    public abstract boolean hasPendingChanges();

}
