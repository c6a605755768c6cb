/*
 * Mutable holder pairing a Signal of AlarmRecord values with enabled (initially true) and paused
 * flags.
 */
package app.alarm.sound;

import rs.lib.mp.event.Signal;

import app.alarm.model.AlarmRecord;

public final class PlaybackState {
    public final Signal<AlarmRecord> queue = new Signal<>();
    public boolean enabled = true;
    public boolean paused;
}
