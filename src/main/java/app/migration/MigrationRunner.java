/*
 * Decides at startup which one-time data migrations still apply, and either performs each one on
 * the spot or appends it as a task to the caller's TaskList. Most steps are gated by the installed
 * version code plus a persisted boolean flag. That flag is set by the step itself, inside its
 * queued task, or by the task's finish hook, so the step stops repeating once it has completed.
 * The cache-key migration is always queued. The storage wizard is queued only when it reports it
 * is needed and landscape storage is ready.
 */
package app.migration;

import android.content.Context;
import android.os.Build;

import app.config.AppRegistry;
import app.config.EditionType;
import app.config2.Dispatcher;
import app.settings2.GeneralOptions;
import app.settings2.PromoState;
import app.storage.AppGlobals;

import core.AppContext;
import app.config2.Log2;

import app.migration.StorageWizard;

import rs.lib.task2.TaskList;
import rs.lib.task2.ThreadTask;

import yo.lib.model.repository.YoRepository;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;

public class MigrationRunner {
    /**
     * Application context captured when the runner is created; the queued database cleanup reads
     * it later through MigrationRunner.this.
     */
    private Context context = AppContext.getInstance().getContext();

    public void addMigrationTasks(TaskList taskList) {
        // Installs older than 844 that have launches but no recorded sessions get the launch count
        // copied over, e.g. 12 launches becomes 12 sessions. Afterwards the session count is
        // non-zero, so the copy does not repeat.
        if (GeneralOptions.getInstallVersionCode() < 844 && GeneralOptions.getActivitySessionCount() == 0 && GeneralOptions.getLaunchCount() > 0) {
            GeneralOptions.setActivitySessionCount(GeneralOptions.getLaunchCount());
        }

        EditionType edition = AppRegistry.licenseType;
        if (edition == EditionType.UNLIMITED && Build.VERSION.SDK_INT < 29 && GeneralOptions.getInstallVersionCode() < 694 && !GeneralOptions.getBoolean2("unlimited_landscape_references_migrated", false)) {
            taskList.add(new UnlimitedLandscapeReferencesRenameTask());
        }

        if (GeneralOptions.getInstallVersionCode() < 655 && !GeneralOptions.getBoolean2("weather_database_droped", false)) {
            taskList.add(new ThreadTask() {
                @Override
                public void doRun() {
                    Context context = MigrationRunner.this.context;
                    // Deletes the database file together with its -shm and -wal companions, and
                    // only then records the flag, so a failed run is retried.
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    GeneralOptions.setBoolean("weather_database_droped", true);
                }
            });
        }

        if (GeneralOptions.getInstallVersionCode() < 1006 && !GeneralOptions.getBoolean2("upgraded_to_2_27_7", false)) {
            GeneralOptions.clearPhotoLandscapeMade();
            PromoState.setOfferLaunchCount("photoLandscape", 0L);
            GeneralOptions.setBoolean("upgraded_to_2_27_7", true);
        }

        // Uses <= where the other checks use <, so version 1045 still qualifies. The ocean trial
        // reset below runs synchronously on every call until the queued task sets the flag.
        if (GeneralOptions.getInstallVersionCode() <= 1045 && !GeneralOptions.getBoolean2("upgraded_to_2_29_16", false)) {
            Log2.logTagged("MigrationController", "upgraded_to_2_29_16");
            LandscapeInfo info = LandscapeInfoCollection.get("com.yowindow.ocean");
            info.setTrialDaysCounter(7);
            info.setTrialTimestamp(Dispatcher.now());
            info.setRewardedTrial(false);
            info.apply();
            taskList.add(new ThreadTask() {
                @Override
                public void doRun() {
                    YoRepository.INSTANCE.getShowcaseRepository().deleteShowcaseRecords();
                    GeneralOptions.setBoolean("upgraded_to_2_29_16", true);
                }
            });
        }

        taskList.add(new CacheKeysMigrationTask());

        if (GeneralOptions.getInstallVersionCode() < 904 && !GeneralOptions.getBoolean2("fix_aeris_station_prefixes_migrated_2", false)) {
            taskList.add(new FixAerisStationPrefixesTask());
        }

        boolean isSdCardWizardNeeded = StorageWizard.isNeeded(context) && AppGlobals.landscapeStorage.isReady();
        if (isSdCardWizardNeeded) {
            taskList.add(new StorageWizard());
        }
    }
}
