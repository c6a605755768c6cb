package layout;

/**
 * Base of the named layouts (horizontal, vertical, flow...), each a LayoutAlgorithm with a fixed
 * orientation.
 */
public class Layout extends LayoutAlgorithm {
  public Layout(int orientation) {
    this.orientation = orientation;
  }
}
