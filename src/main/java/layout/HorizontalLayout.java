package layout;

/**
 * Items left to right; align and verticalAlign are the same value: 1 top, 2 middle, 3 bottom,
 * 4 stretch to the row height.
 */
public class HorizontalLayout extends Layout {
  public HorizontalLayout() {
    super(HORIZONTAL);
  }
}
