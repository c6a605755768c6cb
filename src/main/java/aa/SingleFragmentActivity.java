package aa;

import androidx.fragment.app.Fragment;

import rs.lib.task2.Task2;


import settings.SettingsBaseActivity;

/**
 * A screen whose content is the one fragment made by createFragment, put into containerId.
 */
public abstract class SingleFragmentActivity<F extends Fragment> extends SettingsBaseActivity<F> {

    public SingleFragmentActivity(Task2 startupTask, int containerId) {
        super(startupTask, containerId);
        this.isSettingsActivity = false;
    }
}
