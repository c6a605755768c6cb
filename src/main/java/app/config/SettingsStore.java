package app.config;

import rs.lib.task2.Task2;

/**
 * Stores premium status, login, user id, token and install details.
 */
public abstract class SettingsStore {

    public abstract boolean isPremium();

    public abstract void setPremium(boolean premium);

    public abstract boolean isLoggedIn();

    public abstract Task2 getTaskQueue();

    public abstract void setNotificationsEnabled(boolean enabled);

    public abstract String getUserId();

    public abstract void setUserId(String userId);

    public abstract void setToken(String token);

    public abstract String getVersionName();

    public abstract long getInstallTime();
}
