package layout;

/**
 * Items top to bottom; align 5 centres them horizontally, 6 right-aligns, 7 stretches, and
 * anything else left-aligns.
 */
public class VerticalLayout extends Layout {
  public VerticalLayout() {
    super(VERTICAL);
  }
}
