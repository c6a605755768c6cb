/*
 * Builds the startup composite from the localization load task, the registry init task and the
 * options task queue, added in that order.
 */
package app.config;

import app.i18n.Localization;

import rs.lib.task2.CompositeTask;

public final class StartupTasks {

    public static final CompositeTask createStartupTask() {
        CompositeTask t = new CompositeTask();
        t.add(Localization.instance.getLoadTask());
        AppRegistry appi = AppRegistry.INSTANCE;
        t.add(appi.getInitTask());
        t.add(appi.getOptions().getTaskQueue());
        return t;
    }
}
