package app.state2;

import app.radar.TileParams;

/**
 * Request for one radar tile: perform() loads the tile bytes for the params into value; the
 * request is active (successful) when bytes were received.
 */
public abstract class ForecaDataRequest extends StatefulTask<byte[]> {

    private final TileParams params;

    public ForecaDataRequest(TileParams params) {
        this.params = params;
    }

    public final TileParams getParams() {
        return this.params;
    }

    public final boolean isSuccessful() {
        return isActive();
    }

    public final byte[] getData() {
        return getValue();
    }
}
