package layout;

/**
 * The layout of a scrolled page container: pages side by side in one row.
 */
public class DefaultLayout extends HorizontalLayout {
}
