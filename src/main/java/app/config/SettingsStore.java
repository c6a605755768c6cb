/*
 * Abstract store for premium, login, user, token, notification, version and install data, left to
 * subclasses. Only the landscape id is implemented here, kept in GeneralOptions under the key
 * landscapeId.
 */
package app.config;

import rs.lib.task2.Task2;

public abstract class SettingsStore {

    public abstract boolean isPremium();

    public abstract void setPremium(boolean premium);

    public abstract boolean isLoggedIn();

    /**
     * StartupTasks adds this task as the last step of startup.
     */
    public abstract Task2 getTaskQueue();

    public abstract void setNotificationsEnabled(boolean enabled);

    public abstract String getUserId();

    public abstract void setUserId(String userId);

    public abstract void setToken(String token);

    public abstract String getVersionName();

    public abstract long getInstallTime();

    /** The landscape id chosen in the options, null when none. */
    public String getLandscapeId() {
        return app.settings2.GeneralOptions.getString2("landscapeId");
    }

    public void setLandscapeId(String id) {
        app.settings2.GeneralOptions.setString("landscapeId", id);
    }
}
