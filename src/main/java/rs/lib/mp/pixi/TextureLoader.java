package rs.lib.mp.pixi;

/**
 * A texture task that reads an image with a filter (see Texture.FILTER_*) and an optional extra
 * height to pad the texture to.
 */
public abstract class TextureLoader extends BaseTextureTask {
    private int filter = Texture.FILTER_BILINEAR;
    private int extraHeight = 0;

    public int getFilter() {
        return filter;
    }

    public void setFilter(int value) {
        filter = value;
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    public void setExtraHeight(int value) {
        extraHeight = value;
    }
}
