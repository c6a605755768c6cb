/*
 * Holds the load status of one forecast: its text, loaded and failed flags, timestamp and error.
 * reset clears every field, and clone copies them into a new instance that shares the same error
 * object.
 */
package weather;

import rs.lib.mp.RsError;

public final class ForecastState {

    public String text;
    public boolean loaded;
    public boolean failed;
    public long timestamp;
    public RsError error;

    public final void reset() {
        this.text = null;
        this.loaded = false;
        this.failed = false;
        this.timestamp = 0;
        this.error = null;
    }

    @Override
    public final Object clone() {
        ForecastState result = new ForecastState();
        result.text = this.text;
        result.loaded = this.loaded;
        result.failed = this.failed;
        result.timestamp = this.timestamp;
        result.error = this.error;
        return result;
    }
}
