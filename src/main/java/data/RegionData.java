package data;

/**
 * One named region of a texture atlas; coordinates are pixel numbers as text, right and bottom
 * may be missing (null).
 */
public interface RegionData {
    String name();

    String getLeft();

    String getTop();

    String getWidth();

    String getHeight();

    String getRight();

    String getBottom();
}
