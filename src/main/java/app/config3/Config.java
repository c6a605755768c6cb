/*
 * Declares four typed lookups by key, each taking a default value alongside the key.
 */
package app.config3;

/**
 * Typed configuration values by key.
 */
public interface Config {
    String getString(String key, String defaultValue);

    long getLong(String key, long defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    double getDouble(String key, double defaultValue);
}
