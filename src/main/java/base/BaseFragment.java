package base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: the view comes from doCreateView (or createView), back presses
 * are offered through onBackPressed, and doDestroy/doDispose run when the fragment is destroyed.
 */
public abstract class BaseFragment extends Fragment {

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return doCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    public View doCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Nullable
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }

    /**
     * Offered the back press first; true when the fragment consumed it.
     */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return consumeBackPress();
    }

    public boolean consumeBackPress() {
        return false;
    }

    /**
     * False for fragments of a passing step (e.g. onboarding progress) that need not be kept.
     */
    public boolean isPersistent() {
        return true;
    }

    private String name;
    private String logTag;

    public String getName() {
        return name != null ? name : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The view with the given id in the host activity's layout (for fragments that work on the
     * activity's views rather than a view of their own).
     */
    public View findView(int id) {
        return requireActivity().findViewById(id);
    }

    /**
     * The intent that started the host activity; its extras are the fragment's arguments.
     */
    public Intent getFragmentIntent() {
        return requireActivity().getIntent();
    }

    /**
     * Tag of this fragment's log lines; the fragment's name unless set.
     */
    public String getLogTag() {
        return logTag != null ? logTag : getName();
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * Hands the result to the host activity and closes it.
     */
    public void setResult(int resultCode, @Nullable Intent data) {
        requireActivity().setResult(resultCode, data);
        requireActivity().finish();
    }

    protected void doDestroy() {
    }

    protected void doDispose() {
    }

    @Override
    public void onDestroy() {
        doDestroy();
        doDispose();
        super.onDestroy();
    }
}
