/*
 * Sink for typed key-value writes (long, boolean, int, float, string), plus a log message and an
 * error report channel.
 */
package app.config2;

public interface SettingsWriter {
    void putLong(String key, long value);

    public void putBoolean(String key, boolean value);

    public void putInt(String key, int value);

    public void putFloat(String key, float value);

    public void putString(String key, String value);

    public void log2(String message);

    void reportError(Throwable error);
}
