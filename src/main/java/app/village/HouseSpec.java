/*
 * Plain mutable record of a house's two schedule values, its garland flag and an optional kind.
 * The shorter constructors default hasGarland to false and kind to null, and the name argument is
 * not stored.
 */
package app.village;

public class HouseSpec {
    /**
     * House uses offsetX as the wake entry and offsetY as the sleep entry of its schedule.
     */
    public float offsetX;
    public float offsetY;
    public boolean hasGarland;
    public String kind;

    public HouseSpec(String name, float offsetX2, float offsetY2) {
        this(name, offsetX2, offsetY2, false);
    }

    public HouseSpec(String name, float offsetX2, float offsetY2, boolean hasGarland2) {
        this(name, offsetX2, offsetY2, hasGarland2, null);
    }

    public HouseSpec(String name, float offsetX2, float offsetY2, boolean hasGarland2, String kind2) {
        offsetX = offsetX2;
        offsetY = offsetY2;
        hasGarland = hasGarland2;
        kind = kind2;
    }
}
