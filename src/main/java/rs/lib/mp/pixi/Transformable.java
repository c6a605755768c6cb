package rs.lib.mp.pixi;

/**
 * A display object whose size can be read and set.
 */
public interface Transformable {
    float getWidth();

    float getHeight();

    void setWidth(float value);

    void setHeight(float value);

    default void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }
}
