package layout;

/**
 * What LayoutContainer passes to its algorithm: its explicit width and height, NaN when unset.
 */
public class LayoutConstraints extends LayoutBounds {
}
