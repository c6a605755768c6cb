/*
 * Offers to migrate landscape files through a storage permission wizard in migration mode.
 * isNeeded checks the platform level, a show flag, a moved marker, the time since the last check,
 * read permission, and whether listYlaFiles finds anything in the picture directory. An empty
 * result switches the show flag off permanently. launch starts the wizard and stamps the time. The
 * wizard's one-shot result stores its show-again choice, dismisses the guide and, on OK, starts a
 * StorageWizard.
 */
package app.guide;

import android.content.Context;
import android.os.Build;

import util.PermissionUtils;
import app.datetime.TimeUtils;
import app.device2.Assertions;
import app.photo.PhotoLandscapeHelper;
import app.settings2.GeneralOptions;
import app.storage.AppGlobals;
import app.storage.StorageOptions;

import app.migration.StorageWizard;

import permissions.StoragePermissionWizard;

import java.io.File;
import java.util.List;

import rs.lib.mp.event.EventListener;

public class MigrationGuide extends GuideBase {
    private StoragePermissionWizard wizard;

    private EventListener<StoragePermissionWizard.WizardResult> wizardListener = new EventListener<>() {
        public void onEvent(StoragePermissionWizard.WizardResult result) {
            // The wizard is read before the field is cleared, since the show-again answer lives on
            // it.
            GeneralOptions.authoredLandscapesGuide.setShow(wizard.isShowAgain());
            wizard = null;
            if (completed) return;
            dismiss();

            // Sync starts only on an OK result, and only after this guide has dismissed.
            if (StoragePermissionWizard.WizardResult.OK == result) {
                startSync();
            }
        }
    };

    public MigrationGuide(GuideController owner) {
        super(owner);
    }

    private void startSync() {
        new StorageWizard().start();
    }

    public static boolean isNeeded(Context context) {
        if (Build.VERSION.SDK_INT < 29) return false;

        if (!GeneralOptions.authoredLandscapesGuide.isShow()) return false;
        if (AppGlobals.options.getBoolean(StorageOptions.landscapeMovedKey, false)) return false;

        long now = TimeUtils.now();
        long lastChecked = GeneralOptions.authoredLandscapesGuide.getTimestamp();
        // An undefined timestamp passes. For example, a gap of 50000000 is below 86400000, so the
        // method returns false until more time has passed.
        if (!TimeUtils.isUndefined(lastChecked) && now - lastChecked < 86400000L) return false;
        if (!PermissionUtils.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) return false;

        PhotoLandscapeHelper landscapeHelper = new PhotoLandscapeHelper(context);
        String androidPictureDir = landscapeHelper.getLandscapeDir(1);
        List<File> files = PhotoLandscapeHelper.listYlaFiles(new File(androidPictureDir));
        // No files means there is nothing to migrate, so the flag is cleared and this check never
        // runs its file scan again.
        if (files.isEmpty()) {
            GeneralOptions.authoredLandscapesGuide.setShow(false);
            return false;
        }

        return true;
    }

    @Override
    protected void launch() {
        // A second launch while a wizard is still held fails this assertion.
        Assertions.assertNull(wizard, "Wizard NOT null");
        wizard = new StoragePermissionWizard(host.getFragment(), host.getFragment().getAppController());
        wizard.resultSignal.addOnce(wizardListener);
        wizard.start(StoragePermissionWizard.WizardMode.MIGRATION);
        GeneralOptions.authoredLandscapesGuide.setTimestamp(TimeUtils.now());
    }

    @Override
    protected void onDismiss() {
        // Cancels the wizard only when completed is true and a wizard is still held.
        super.onDismiss();
        if (!completed) return;
        if (wizard == null) return;
        wizard.cancel();
        wizard = null;
    }
}
