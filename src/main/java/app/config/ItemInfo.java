/*
 * Abstract entry whose subclasses supply its title, subtitle and visibility.
 */
package app.config;

public abstract class ItemInfo {

    public abstract String getTitle();

    public abstract String getSubtitle();

    public abstract boolean isVisible();
}
