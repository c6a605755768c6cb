package fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public final class FragmentUtil {
    private FragmentUtil() {
    }

    /** Removes the fragment with the tag, if there is one (state loss allowed: used while tearing down). */
    public static void removeFragment(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
