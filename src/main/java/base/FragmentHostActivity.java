package base;

import androidx.fragment.app.Fragment;

import rs.lib.task2.Task2;


import settings.SettingsBaseActivity;

/**
 * A screen that hosts one root fragment (TV screens); made after the startup gate like the
 * settings screens, but not a settings screen.
 */
public abstract class FragmentHostActivity<F extends Fragment> extends SettingsBaseActivity<F> {

    public FragmentHostActivity(Task2 startupTask, int containerId) {
        super(startupTask, containerId);
        this.isSettingsActivity = false;
    }

    public FragmentHostActivity(Task2 startupTask) {
        super(startupTask);
        this.isSettingsActivity = false;
    }
}
