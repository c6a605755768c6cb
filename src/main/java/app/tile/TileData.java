package app.tile;

import app.radar.TileParams;

/**
 * One radar tile: its params, the image bytes (PNG) and its render state. Written in Java so that
 * Kotlin callers may read the state both as isLoaded() and as the isLoaded property.
 */
public class TileData {
    private final TileParams params;
    private final byte[] data;
    private TileRenderState state;
    private Object capabilities;

    public TileData(TileParams params, byte[] data) {
        this(params, TileRenderState.STATE_DEFAULT, data);
    }

    public TileData(TileParams params, TileRenderState state, byte[] data) {
        this.params = params;
        this.state = state;
        this.data = data;
    }

    public TileParams getParams() {
        return params;
    }

    public byte[] getData() {
        return data;
    }

    /** The image bytes handed to the map. */
    public byte[] getBytes() {
        return data;
    }

    public TileRenderState getState() {
        return state;
    }

    public void setState(TileRenderState state) {
        this.state = state;
    }

    public TileRenderState getRenderState() {
        return state;
    }

    public Object getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Object capabilities) {
        this.capabilities = capabilities;
    }

    public boolean isLoaded() {
        return state == TileRenderState.STATE_LOADED;
    }

    public boolean isLoading() {
        return state == TileRenderState.STATE_LOADING;
    }

    public boolean isError() {
        return state == TileRenderState.STATE_ERROR;
    }

    public boolean hasError() {
        return isError();
    }

    @Override
    public String toString() {
        return params + ", state=" + state + ", bytes=" + (data == null ? 0 : data.length);
    }
}
