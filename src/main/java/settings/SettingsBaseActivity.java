package settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.config2.Log2;
import base.BaseFragment;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.task2.Task2;

/**
 * Base of the app's screens. It is given a startup gate (the host load task or the task of
 * StartupTasks): the screen's content (onCreateContent/doCreate) and its fragment
 * (doCreateFragment/createFragment, put into the container view) are made only after the gate's
 * task has finished. doDestroy runs only for a screen whose content was made.
 */
public abstract class SettingsBaseActivity<F extends Fragment> extends AppCompatActivity {
    private final Task2 startupTask;
    private final int containerId;
    /**
     * False for screens that are not settings screens (the main activity).
     */
    protected boolean isSettingsActivity = true;
    private boolean created;
    private boolean destroyed;
    private boolean insideBackPressed;
    @Nullable
    private Bundle pendingState;
    @Nullable
    private EventListener<Event> startupListener;

    public SettingsBaseActivity(Task2 startupTask, int containerId) {
        this.startupTask = startupTask;
        this.containerId = containerId;
    }

    public SettingsBaseActivity(Task2 startupTask) {
        this(startupTask, android.R.id.content);
    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        doBeforeCreate(savedInstanceState);
        Task2 task = startupTask;
        boolean ready = task.isFinished();
        // Fragments saved by a previous instance are restored only when the content can be made
        // at once; otherwise they would be created before the host is loaded.
        super.onCreate(ready ? savedInstanceState : null);
        if (ready) {
            createContent(savedInstanceState);
            return;
        }
        pendingState = savedInstanceState;
        startupListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event event) {
                onStartupFinish();
            }
        };
        task.onFinishSignal.add(startupListener);
        if (!task.isStarted()) {
            task.start();
        }
    }

    private void onStartupFinish() {
        Task2 task = startupTask;
        task.onFinishSignal.remove(startupListener);
        startupListener = null;
        if (destroyed || isFinishing()) {
            return;
        }
        if (!task.isSuccess()) {
            Log2.log("SettingsBaseActivity: startup task failed, " + task.getError());
            finish();
            return;
        }
        Bundle state = pendingState;
        pendingState = null;
        createContent(state);
    }

    private void createContent(@Nullable Bundle savedInstanceState) {
        created = true;
        onCreateContent(savedInstanceState);
        if (getSupportFragmentManager().findFragmentById(containerId) != null) {
            // restored by the fragment manager
            return;
        }
        Fragment fragment = doCreateFragment(savedInstanceState);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commitNow();
        }
    }

    /**
     * Runs first in onCreate, before the activity is created (theme, relaunch checks).
     */
    protected void doBeforeCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * Makes the screen's views; the default runs doCreate.
     */
    protected void onCreateContent(@Nullable Bundle savedInstanceState) {
        doCreate(savedInstanceState);
    }

    protected void doCreate(@Nullable Bundle savedInstanceState) {
    }

    /**
     * The fragment put into the container when the content is made; the default is createFragment.
     */
    @Nullable
    protected Fragment doCreateFragment(@Nullable Bundle savedInstanceState) {
        return createFragment(savedInstanceState);
    }

    @Nullable
    protected F createFragment(@Nullable Bundle savedInstanceState) {
        return null;
    }

    protected void doDestroy() {
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        if (startupListener != null) {
            startupTask.onFinishSignal.remove(startupListener);
            startupListener = null;
        }
        if (created) {
            doDestroy();
        }
        super.onDestroy();
    }

    /**
     * True once the content has been made.
     */
    public boolean isCreated() {
        return created;
    }

    /**
     * The content is made and the screen is not destroyed.
     */
    public boolean isReady() {
        return created && !destroyed;
    }

    public int getContainerId() {
        return containerId;
    }

    @Nullable
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    /**
     * The fragment in the container when it is the screen's own fragment type.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public F getFragment() {
        return (F) getCurrentFragment();
    }

    /**
     * Puts fragment into the container in place of the current one.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNowAllowingStateLoss();
    }

    public void replaceFragment(Fragment fragment) {
        showFragment(fragment);
    }

    /**
     * The main screen's fragment also gets the results of what was started on the activity (the
     * store's update flow). A fragment's own requests carry the result registry's codes (above 16
     * bits) and come back to it through the registry.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getCurrentFragment();
        if (!isSettingsActivity && fragment != null && (requestCode & 0xffff0000) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back goes to handleBackPressed; the default there offers it to the screen's fragment, then
     * runs the framework's back handling, which a subclass reaches through super.onBackPressed().
     */
    @Override
    public void onBackPressed() {
        if (insideBackPressed) {
            super.onBackPressed();
            return;
        }
        insideBackPressed = true;
        try {
            handleBackPressed();
        } finally {
            insideBackPressed = false;
        }
    }

    protected void handleBackPressed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) return;
        super.onBackPressed();
    }
}
