package data;

/**
 * The regions of a texture atlas, by index.
 */
public interface AtlasData {
    int getSize();

    RegionData getRegion(int index);
}
