/*
 * Shows a loading screen for one location while its info downloads, then reports the result and
 * removes itself. onCreate sets a "Loading" title and adds a spinner fragment to the main dock.
 * onStart starts a download task whose finish signal reaches taskListener. Success or cancellation
 * removes the spinner. A failure turns the screen into a network error page whose Retry button
 * asks the task to retry, with the listener still attached. finishLoading dispatches resultSignal,
 * and listeners read locationId and locationInfo from this fragment. Callers must set locationId
 * and locationName before the fragment starts.
 */
package tv.search;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.leanback.app.ErrorFragment;

import app.config2.DebugFlags;
import app.config2.RuntimeState;
import app.core.HostController;
import rs.lib.mp.event.Signal;
import app.i18n.Localization;
import app.location.LocationInfo;
import app.location.LocationInfoDownloadTask;
import app.location.LocationPoint;

import app.config2.Log2;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.TaskEvent;

import yo.app.R;

public class LocationInfoLoadFragment extends ErrorFragment {
    /**
     * Assigned from the task on every finish event, so it stays null if the screen closes before a
     * download delivers anything.
     */
    public LocationInfo locationInfo;
    public String locationId;
    public String locationName;
    private LocationInfoDownloadTask infoTask;
    /**
     * Set by finishLoading so that onStop does not finish a second time.
     */
    private boolean finished;
    private SpinnerFragment spinnerFragment;
    private EventListener taskListener = new EventListener<Event>() {

        @Override
        public void onEvent(Event event) {
            TaskEvent e = (TaskEvent) event;
            // The spinner is removed on every outcome, including cancellation and error;
            // commitAllowingStateLoss lets this run after the host has saved its state.
            getFragmentManager().beginTransaction().remove(spinnerFragment).commitAllowingStateLoss();

            locationInfo = infoTask.getLocation();
            // A task cancelled by finishLoading only detaches here, because the result was already
            // dispatched.
            if (infoTask.isCancelled()) {
                infoTask.onFinishSignal.remove(this);
                infoTask = null;
                return;
            }

            RsError err = infoTask.getError();
            if (err != null) {
                // The listener stays attached so that a retry reports here again
                e.consume();
                showNetworkError(e.getRetryCallback(), err);
                return;
            }
            // On success the task is detached and dropped before finishLoading, so its running
            // check finds nothing to cancel.
            infoTask.onFinishSignal.remove(this);
            infoTask = null;
            finishLoading();
        }
    };
    /**
     * Dispatched with null when loading ends, whether by success, a missing id or leaving the
     * screen; locationInfo is null unless a download delivered one.
     */
    public Signal resultSignal = new Signal();

    /**
     * Shows a bare progress bar; it gets the fixed spinner dimensions from resources only inside a
     * FrameLayout container.
     */
    public static class SpinnerFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View spinner = new ProgressBar(container.getContext());

            if (container instanceof FrameLayout) {
                Resources res = this.getResources();
                int width = res.getDimensionPixelSize(R.dimen.spinner_width);
                int height = res.getDimensionPixelSize(R.dimen.spinner_height);
                spinner.setLayoutParams(new FrameLayout.LayoutParams(width, height, 17));
            }

            return spinner;
        }
    }

    /**
     * Reuses the ErrorFragment page, titled with the location name. A button click restores the
     * loading title and retries through the callback saved from the error event.
     */
    private void showNetworkError(TaskEvent.ErrorRetryCallback callback, Exception error) {
        setTitle(this.locationName);
        setImageDrawable(this.getResources().getDrawable(R.drawable.lb_ic_sad_cloud, null));
        setMessage(Localization.translate("Network error"));
        setDefaultBackground(true);
        setButtonText(Localization.translate("Retry"));
        setButtonClickListener(view -> loadLandscapes(callback, view));
    }

    private void finishLoading() {
        this.finished = true;
        // A still running task is cancelled, and its finish event then takes the cancelled branch
        // in taskListener.
        if (infoTask != null && infoTask.isRunning()) {
            infoTask.cancel();
        }
        // The dispatch comes before removal, so listeners can still read locationId and
        // locationInfo from this fragment.
        resultSignal.dispatch(null);
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        try {
            // Also pops the back stack entry that LocationSearchFragment adds when it opens this
            // screen.
            getFragmentManager().popBackStack();
        } catch (IllegalStateException e) {
            // Popping is not allowed once state is saved; the removal above still closes the screen.
        }
    }

    /**
     * With locationName "Oslo" and an untranslated string this gives "Oslo - Loading...".
     */
    private String loadingTitle() {
        return this.locationName + " - " + Localization.translate("Loading") + "...";
    }

    private void loadLandscapes(TaskEvent.ErrorRetryCallback callback, View view) {
        setTitle(loadingTitle());
        callback.retry(true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(loadingTitle());
        spinnerFragment = new SpinnerFragment();
        // The spinner goes into main_dock, the same container this fragment is placed in by the
        // search screen.
        getFragmentManager().beginTransaction().add(R.id.main_dock, spinnerFragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A start while a task still exists throws.
        if (infoTask != null) {
            throw new RuntimeException("myInfoLoadTask is not null");
        }

        // Without an id, debug builds throw; other builds report the error and close at once,
        // dispatching a null result.
        if (locationId == null) {
            if (DebugFlags.isDebug) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            Log2.reportError("LocationInfoLoadFragment.doStart(), locationId=null", RuntimeState.snapshot());
            finishLoading();
            return;
        }

        HostController.getInstance().getModel().prepare();
        LocationPoint locationPoint = new LocationPoint(locationId);
        locationPoint.label = "LocationInfoLoadFragment";
        infoTask = new LocationInfoDownloadTask(locationPoint);
        // The listener is attached before start, so a task that finishes at once still reports.
        infoTask.onFinishSignal.add(taskListener);
        infoTask.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen before the download ends closes it: a running task is cancelled and
        // the result is dispatched with whatever locationInfo holds.
        if (!finished) {
            finishLoading();
        }
    }
}
