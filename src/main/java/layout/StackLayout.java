package layout;

/**
 * Items stacked top to bottom, separated by gap.
 */
public class StackLayout extends VerticalLayout {
}
