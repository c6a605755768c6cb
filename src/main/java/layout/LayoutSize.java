package layout;

/**
 * The size an algorithm measured; LayoutContainer takes it as its own.
 */
public class LayoutSize {
	public float width;
	public float height;
}
