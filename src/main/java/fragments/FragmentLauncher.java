/*
 * Opens the sky eraser screens as fragments in one container. Each show method builds an arguments
 * bundle with save-on-exit and finish-on-exit flags. Preview screens add a preview_mode ordinal.
 * The bundle and fragment then pass through addFragment into commitFragment. There the new
 * fragment replaces the container's content. When requested, the previous fragment is hidden and
 * the step is pushed on the back stack, optionally under the name first_fragment. popFirstFragment
 * uses that name to return past the whole sequence.
 */
package fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.eraser.BlurPreviewFragment;
import app.eraser.CropPreviewFragment;
import app.eraser.EraserChoiceFragment;
import app.eraser.HorizonLevelFragment;
import app.eraser.LandscapePropertiesFragment;
import app.eraser.PreviewFragment;
import app.eraser.RotateFragment;
import app.eraser.ValdeRoPreviewFragment;

import java.util.List;

import yo.app.R;

public class FragmentLauncher {
    private static Bundle createBundle(boolean saveOnExit) {
        return createBundleWithFlags(saveOnExit, false);
    }

    /**
     * Every bundle carries both flags. createBundle is the shortcut with finishOnExit false.
     */
    private static Bundle createBundleWithFlags(boolean saveOnExit, boolean finishOnExit) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_save_on_exit", saveOnExit);
        bundle.putBoolean("arg_finish_on_exit", finishOnExit);
        return bundle;
    }

    /**
     * Every show method ends here. replace is always true, so the new fragment replaces whatever
     * sits in the container.
     */
    private static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle bundle, boolean replaceFragment, boolean isFirstFragment) {
        commitFragment(fragmentManager, fragment, bundle, replaceFragment, isFirstFragment, true);
    }

    private static void commitFragment(FragmentManager fragmentManager, Fragment fragment, Bundle bundle,
                                       boolean replaceFragment, boolean addFirstFragment,
                                       boolean replace) {
        // A null bundle leaves the fragment's arguments untouched, which is the showOverlay case.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        // The last fragment known to the manager is taken before the transaction and is the one
        // hidden below. With no fragments, nothing is hidden.
        Fragment previous = null;
        if (!fragmentManager.getFragments().isEmpty()) {
            List<Fragment> fragments = fragmentManager.getFragments();
            previous = fragments.get(fragments.size() - 1);
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        prepareTransaction(ft);

        int containerId = R.id.sky_eraser_fragment_container;

        if (replace) {
            ft.replace(containerId, fragment);
        } else {
            ft.add(containerId, fragment);
        }

        // The step joins the back stack only when replaceFragment is set. isFirstFragment names
        // the entry first_fragment so popFirstFragment can find it.
        if (replaceFragment) {
            if (previous != null) {
                ft.hide(previous);
            }
            String backStackName = null;
            if (addFirstFragment) {
                backStackName = "first_fragment";
            }
            ft.addToBackStack(backStackName);
        }

        ft.commit();
    }

    private static void addFragmentWithoutArgs(FragmentManager fragmentManager,
                                               Fragment fragment,
                                               boolean replaceFragment,
                                               boolean isFirstFragment) {
        addFragment(fragmentManager, fragment, null, replaceFragment, isFirstFragment);
    }

    public static void popFirstFragment(FragmentManager fragmentManager) {
        // Flag 1 is FragmentManager's inclusive pop, so the first_fragment entry itself and every
        // entry above it are popped.
        fragmentManager.popBackStack("first_fragment", 1);
    }

    /**
     * Leaves the transaction unchanged.
     */
    private static void prepareTransaction(FragmentTransaction ft) {
    }

    /**
     * isPro becomes the save-on-exit flag. The argument order here is isFirstFragment, then
     * replaceFragment, the reverse of showPreview.
     */
    public static void showBlurPreview(FragmentManager fragmentManager, boolean isFirstFragment, boolean replaceFragment, boolean isPro, boolean finishOnExit) {
        BlurPreviewFragment previewFragment = new BlurPreviewFragment();
        Bundle bundle = createBundleWithFlags(isPro, finishOnExit);
        // preview_mode holds the enum ordinal, so the receiving fragment must map the int back
        // using the same enum order.
        bundle.putInt("preview_mode", ValdeRoPreviewFragment.Mode.MODE_BLUR.ordinal());
        addFragment(fragmentManager, previewFragment, bundle, replaceFragment, isFirstFragment);
    }

    public static void showCropPreview(FragmentManager fragmentManager, boolean isFirstFragment, boolean replaceFragment, boolean saveOnExit) {
        showCropPreviewWithFlags(fragmentManager, isFirstFragment, replaceFragment, saveOnExit, false);
    }

    public static void showCropPreviewWithFlags(FragmentManager fragmentManager, boolean isFirstFragment, boolean replaceFragment, boolean saveOnExit, boolean finishOnExit) {
        CropPreviewFragment cropPreviewFragment = new CropPreviewFragment();
        Bundle bundle = createBundleWithFlags(saveOnExit, finishOnExit);
        bundle.putInt("preview_mode", ValdeRoPreviewFragment.Mode.MODE_CROP.ordinal());
        addFragment(fragmentManager, cropPreviewFragment, bundle, replaceFragment, isFirstFragment);
    }

    /**
     * Here replaceFragment comes before isFirstFragment, unlike the blur, crop and rotate methods.
     */
    public static void showPreview(FragmentManager fragmentManager, boolean replaceFragment, boolean isFirstFragment) {
        showPreviewWithFlags(fragmentManager, replaceFragment, isFirstFragment, false);
    }

    /**
     * Save-on-exit is always false for the plain preview.
     */
    public static void showPreviewWithFlags(FragmentManager fragmentManager, boolean replaceFragment, boolean isFirstFragment, boolean finishOnExit) {
        addFragment(fragmentManager,
                new PreviewFragment(),
                createBundleWithFlags(false, finishOnExit),
                replaceFragment,
                isFirstFragment);
    }

    /**
     * No arguments are set, and the overlay is never named as the first fragment.
     */
    public static void showOverlay(FragmentManager fragmentManager, boolean replaceFragment) {
        addFragmentWithoutArgs(fragmentManager, new EraserChoiceFragment(), replaceFragment, false);
    }

    /**
     * Always pushed on the back stack, never as the first fragment, with finishOnExit false.
     */
    public static void showHorizonLevelPreview(FragmentManager fragmentManager, boolean isPro) {
        HorizonLevelFragment fragment = new HorizonLevelFragment();
        Bundle bundle = createBundle(isPro);
        bundle.putInt("preview_mode", ValdeRoPreviewFragment.Mode.MODE_HORIZON_LEVEL.ordinal());
        addFragment(fragmentManager, fragment, bundle, true, false);
    }

    public static void showLevelPreview(FragmentManager fragmentManager, boolean isPro) {
        showLevelPreviewWithFlags(fragmentManager, isPro, false);
    }

    /**
     * Same stack behavior as showHorizonLevelPreview, but the bundle has no preview_mode entry.
     */
    public static void showLevelPreviewWithFlags(FragmentManager fragmentManager, boolean isPro, boolean finishOnExit) {
        addFragment(fragmentManager,
                new LandscapePropertiesFragment(),
                createBundleWithFlags(isPro, finishOnExit),
                true,
                false);
    }

    public static void showRotatePreview(FragmentManager fragmentManager, boolean isFirstFragment, boolean replaceFragment, boolean saveOnExit) {
        showRotatePreviewWithFlags(fragmentManager, isFirstFragment, replaceFragment, saveOnExit, false);
    }

    /**
     * Unlike the crop and blur previews, no preview_mode is stored for the rotate screen.
     */
    public static void showRotatePreviewWithFlags(FragmentManager fragmentManager, boolean isFirstFragment, boolean replaceFragment, boolean saveOnExit, boolean finishOnExit) {
        addFragment(fragmentManager,
                new RotateFragment(),
                createBundleWithFlags(saveOnExit, finishOnExit),
                replaceFragment,
                isFirstFragment);
    }
}
