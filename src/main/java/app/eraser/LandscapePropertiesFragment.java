/*
 * Shows a thumbnail of the loaded photo and a form for the landscape's name, description, photo
 * source, author, web address and publishing permission, and writes the form back into the photo's
 * landscape manifest. The form is filled from the data holder in onViewCreated, but the thumbnail,
 * menu choice, field enabling and the apply button's click handler wait for onPhotoDataLoaded. The
 * apply button, the forward or accept menu item and a back press all go through saveManifest.
 * saveManifest rejects an empty name and sets the shared landscape-updated flag when any field
 * differs. A save started by a back press finishes its navigation in onLandscapeApplied.
 */
package app.eraser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.EditTextUtils;

import app.config2.Analytics;

import app.i18n.Localization;

import app.photo.PhotoData;

import app.thumbnail.ThumbnailRenderer;

import java.util.HashMap;

import yo.app.R;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;

public class LandscapePropertiesFragment extends BasePhotoFragment implements View.OnClickListener {

    private ImageView thumbView;
    private TextView nameView;
    private TextView authorView;
    private TextView sourceView;
    private TextView descriptionView;
    private SwitchCompat legalSwitch;
    /**
     * Menu resource to inflate; it stays -1 until updateMenu runs after photo data loads, and
     * onCreateOptionsMenu inflates nothing while it is not positive.
     */
    private int menuId = -1;
    private Button applyButton;
    private View placeholderView;
    private EditText urlView;
    /**
     * Set only when a back press starts a save, so onLandscapeApplied can tell that save apart
     * from one started by the apply button.
     */
    private boolean saveRequested;

    public LandscapePropertiesFragment() {
        super("PropertiesFragment");
    }

    /**
     * Shared handler for the apply button and the forward and accept menu items. It returns early
     * without photo data, and stops before saving when saveManifest rejects an empty name.
     */
    private void onApplyClicked() {
        PhotoData photoData = getPhotoData();
        if (photoData == null) {
            return;
        }
        // Toggles the soft keyboard through the input method manager before the form is read.
        InputMethodManager imm = (InputMethodManager) getValdeRoActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        if (getValdeRoActivity().analyticsEnabled) {
            Analytics.logEvent("dse_landscape_made", null);
        }
        LandscapeInfo info = getDataHolder().getPhotoData().landscapeInfo;
        {
            HashMap<String, String> props = new HashMap<>();
            props.put("result", info.getManifest().getDefaultView().getWantSky() ? "sky" : "sky skipped");
            Analytics.logEvent("sky_eraser_result_sky", props);
        }
        if (!saveManifest(info)) {
            return;
        }
        // Passes true when the photo has no source, the same case in which updateMenu shows the
        // accept item instead of forward.
        saveOrRequestPermission(!photoData.hasSource());
    }

    /**
     * Writes the switch state only when it differs from the manifest, so the listener firing while
     * onPhotoDataLoaded syncs the switch from the manifest leaves the manifest untouched.
     */
    private void onPublishingToggled(CompoundButton buttonView, boolean isChecked) {
        PhotoData photoData = getPhotoData();
        if (photoData == null) {
            return;
        }
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        if (isChecked != manifest.isPublishingAllowed()) {
            manifest.setPublishingAllowed(isChecked);
        }
    }

    /**
     * Copies non-empty manifest values into the form; an empty value leaves its field as it was.
     * The name view is cast to EditText, so the layout must define it as one.
     */
    private void fillFields(LandscapeInfo info) {
        LandscapeManifest manifest = info.getManifest();
        LandscapeViewManifest viewManifest = manifest.getDefaultView();
        if (!TextUtils.isEmpty(manifest.getName())) {
            nameView.setText(manifest.getName());
            EditTextUtils.setFilled((EditText) nameView);
        } else {
            EditTextUtils.setEmpty((EditText) nameView);
        }
        if (!TextUtils.isEmpty(viewManifest.getDescription())) {
            descriptionView.setText(viewManifest.getDescription());
        }
        if (!TextUtils.isEmpty(viewManifest.getPhotoSource())) {
            sourceView.setText(viewManifest.getPhotoSource());
        }
        if (!TextUtils.isEmpty(viewManifest.getPhotoAuthor())) {
            authorView.setText(viewManifest.getPhotoAuthor());
        }
        if (!TextUtils.isEmpty(viewManifest.getPhotoUrl())) {
            urlView.setText(viewManifest.getPhotoUrl());
        }
    }

    /**
     * Sets the landscape-updated flag when the new value differs from the old one ignoring case:
     * "Alps" against "alps" is no change, while a null old value against any new value counts as
     * one.
     */
    private void markIfChanged(String oldValue, String newValue) {
        if (isLandscapeUpdated()) {
            // once updated, always updated
            return;
        }
        setLandscapeUpdated(!newValue.equalsIgnoreCase(oldValue));
    }

    /**
     * The form is editable only when the photo data is a placeholder; otherwise every field and
     * the switch are read-only.
     */
    private void setFieldsEnabled(PhotoData photoData) {
        boolean isPlaceholder = photoData.isPlaceholder();
        nameView.setEnabled(isPlaceholder);
        descriptionView.setEnabled(isPlaceholder);
        legalSwitch.setEnabled(isPlaceholder);
        authorView.setEnabled(isPlaceholder);
        urlView.setEnabled(isPlaceholder);
        sourceView.setEnabled(isPlaceholder);
    }

    /**
     * Picks the forward menu for a photo with a source and accept otherwise, then invalidates the
     * options menu so onCreateOptionsMenu inflates the new id.
     */
    private void updateMenu() {
        if (getPhotoData() == null) {
            return;
        }
        if (getPhotoData().hasSource()) {
            menuId = R.menu.sky_eraser_forward;
        } else {
            menuId = R.menu.sky_eraser_accept;
        }
        getValdeRoActivity().invalidateOptionsMenu();
    }

    /**
     * New values go into the result of copy(), which reaches info through setManifest only at the
     * end, so an empty name returns false with the error shown and focus on the field. Each
     * markIfChanged runs before its setter so it compares against the stored value. The name is
     * used untrimmed, while the other four fields are trimmed and null text becomes "".
     */
    private boolean saveManifest(LandscapeInfo info) {
        String name = nameView.getText().toString();
        LandscapeManifest manifest = info.getManifest().copy();
        LandscapeViewManifest viewManifest = manifest.getDefaultView();
        markIfChanged(manifest.getName(), name);
        manifest.setName(name);
        if (TextUtils.isEmpty(name)) {
            nameView.setError(Localization.translate("Landscape name"));
            nameView.requestFocusFromTouch();
            return false;
        }
        String description;
        if (descriptionView.getText() == null) {
            description = "";
        } else {
            description = descriptionView.getText().toString().trim();
        }
        markIfChanged(viewManifest.getDescription(), description);
        viewManifest.setDescription(description);
        String photoSource;
        if (sourceView.getText() == null) {
            photoSource = "";
        } else {
            photoSource = sourceView.getText().toString().trim();
        }
        markIfChanged(viewManifest.getPhotoSource(), photoSource);
        viewManifest.setPhotoSource(photoSource);
        String photoAuthor;
        if (authorView.getText() == null) {
            photoAuthor = "";
        } else {
            photoAuthor = authorView.getText().toString().trim();
        }
        markIfChanged(viewManifest.getPhotoAuthor(), photoAuthor);
        viewManifest.setPhotoAuthor(photoAuthor);
        String photoUrl;
        if (urlView.getText() == null) {
            photoUrl = "";
        } else {
            photoUrl = urlView.getText().toString().trim();
        }
        markIfChanged(viewManifest.getPhotoUrl(), photoUrl);
        viewManifest.setPhotoUrl(photoUrl);

        info.setManifest(manifest);
        info.apply();
        return true;
    }

    @Override
    public boolean shouldCacheResults() {
        return true;
    }

    @Override
    protected String getTitle() {
        return Localization.translate("Properties");
    }

    /**
     * A photo with a source, or one that is not a placeholder, gets default back handling.
     * Otherwise the form is saved: with save-on-exit, a good save and changes, the save starts and
     * back is consumed until onLandscapeApplied. Failing that, an empty name consumes back so the
     * error stays visible, and a good save lets back proceed.
     */
    @Override
    public boolean handleBackPress() {
        if (super.handleBackPress()) {
            return true;
        }
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            if (photoData.hasSource()) {
                return false;
            }
            if (!photoData.isPlaceholder()) {
                return false;
            }
            boolean saved = saveManifest(getDataHolder().getPhotoData().landscapeInfo);
            if (isSaveOnExit() && saved && isLandscapeUpdated()) {
                saveRequested = true;
                saveOrRequestPermission(true);
                return true;
            }
            return !saved;
        }
        return false;
    }

    /**
     * After a back-press save under save-on-exit, finish-on-exit decides between running the back
     * action and repeating the back click; any other apply runs the back action. super is called
     * after navigation is triggered.
     */
    @Override
    protected void onLandscapeApplied() {
        if (isSaveOnExit() && saveRequested) {
            if (isFinishOnExit()) {
                getViewModel().runBackAction();
            } else {
                getViewModel().onBackClick();
            }
        } else {
            getViewModel().runBackAction();
        }
        super.onLandscapeApplied();
    }

    /**
     * Data-dependent setup waits for this callback: the thumbnail, rendered at preview_thumb_side,
     * replaces its placeholder. The apply button gets its click listener only here, so taps before
     * loading reach no handler in this fragment.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        thumbView.setImageBitmap(ThumbnailRenderer.render(photoData, thumbSize));
        placeholderView.setVisibility(View.GONE);
        thumbView.setVisibility(View.VISIBLE);
        updateMenu();
        setFieldsEnabled(photoData);
        applyButton.setOnClickListener(this);
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        legalSwitch.setChecked(manifest.isPublishingAllowed());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            onApplyClicked();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the menu chosen by updateMenu reaches this fragment's onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @SuppressLint("ResourceType")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuId > 0) {
            inflater.inflate(menuId, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == (R.id.forward) || id == R.id.accept) {
            onApplyClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getValdeRoActivity().analyticsEnabled) {
            Analytics.logEvent("dse_properties", null);
        }
        thumbView = view.findViewById(R.id.thumb_preview);
        placeholderView = view.findViewById(R.id.thumb_preview_placeholder);
        nameView = view.findViewById(R.id.landscape_name);
        nameView.setHint(Localization.translate("Landscape name"));

        TextView sourceCaptionView = view.findViewById(R.id.source_caption);
        sourceCaptionView.setText(Localization.translate("Photo source"));

        authorView = view.findViewById(R.id.author);
        authorView.setHint(Localization.translate("Author"));
        sourceView = view.findViewById(R.id.details);
        sourceView.setHint(Localization.translate("Details"));
        urlView = view.findViewById(R.id.www);
        urlView.setHint(Localization.translate("www"));
        descriptionView = view.findViewById(R.id.description);
        descriptionView.setHint(Localization.translate("Description"));

        legalSwitch = view.findViewById(R.id.landscape_legal_note_switch);
        legalSwitch.setText(Localization.translate("I give my permission to include this landscape inside YoWindow collection"));
        legalSwitch.setOnCheckedChangeListener (this::onPublishingToggled);

        // The button is looked up in the activity's layout, not this fragment's view; its click
        // listener is attached in onPhotoDataLoaded.
        applyButton = getValdeRoActivity().findViewById(R.id.button);
        applyButton.setText(Localization.getDoneLabel());
        // Reads the data holder's photo data directly, so it is expected to be loaded and non-null
        // by the time the view is created.
        fillFields(getDataHolder().getPhotoData().landscapeInfo);
    }
}
