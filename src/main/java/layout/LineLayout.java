package layout;

/**
 * A single row of items separated by gap.
 */
public class LineLayout extends HorizontalLayout {
}
