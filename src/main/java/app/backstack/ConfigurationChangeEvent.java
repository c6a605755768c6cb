/*
 * Event named "configurationChange" that carries the new Android Configuration to listeners.
 */
package app.backstack;

import android.content.res.Configuration;

import rs.lib.mp.event.Event;

public class ConfigurationChangeEvent extends Event {
    public Configuration newConfig;
    public ConfigurationChangeEvent(Configuration newConfig) {
        super("configurationChange");
        this.newConfig = newConfig;
    }
}
