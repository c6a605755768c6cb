/*
 * Abstract service that localizes keys and formats text, both supplied by subclasses.
 */
package app.config;

public abstract class StringResolver {
    public abstract String localize(String key);

    public abstract String format(String text);
}
