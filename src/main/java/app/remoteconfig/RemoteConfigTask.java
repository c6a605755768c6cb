/*
 * Task group that first loads the bundled remote-config defaults. Only when the controller reports
 * that a download is due does it add the download, wrapped in a TimeoutTask; both tasks are added
 * with the "successive" option.
 */
package app.remoteconfig;

import core.AppContext;
import base.RemoteConfigProvider;
import app.config2.Log2;

import rs.lib.task2.Task2;
import rs.lib.task2.TaskGroup;
import rs.lib.task2.TimeoutTask;

import yo.app.R;

public class RemoteConfigTask extends TaskGroup {

    private RemoteConfigController controller;

    public RemoteConfigTask(RemoteConfigController controller) {
        super();
        this.controller = controller;
    }

    @Override
    protected void doInit() {
        RemoteConfigProvider remoteConfig = controller.remoteConfig;
        remoteConfig.setDeveloperMode(false);
        add(remoteConfig.createDefaultsTask(AppContext.i().e(), R.xml.remote_config_defaults), true, "successive");

        if (!controller.isDownloadDue()) return;

        final Task2 downloadTask = controller.createDownloadTask();
        // The limit is 3000 when the stored config isn't fresh and 0 otherwise. The callback that
        // logs a timeout is attached only when the limit is nonzero.
        long timeout = !RemoteConfigController.isConfigFresh() ? 3000 : 0;
        final TimeoutTask timeoutTask = new TimeoutTask(timeout, downloadTask);
        if (timeout != 0) {
            timeoutTask.onFinishCallback = taskTimeoutEvent -> {
                if (timeoutTask.timedOut) {
                    Log2.o("RemoteConfigDownloadTask timeout");
                }
            };
        }
        add(timeoutTask, true, "successive");
    }
}
