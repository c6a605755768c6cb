package layout;

/**
 * A panel of rows stacked top to bottom: each side is inset by the margin plus the padding, and
 * rows are separated by the gap (also set as spacing). direction is the horizontal placement of
 * the rows, as VerticalLayout's align: 5 centre, 6 right, 7 stretch, anything else left.
 */
public class Category extends VerticalLayout {
  private float padding = 0;
  private float margin = 0;

  @Override
  public void setPadding(float v) {
    padding = v;
    super.setPadding(padding + margin);
  }

  public float getMargin() {
    return margin;
  }

  public void setMargin(float v) {
    margin = v;
    super.setPadding(padding + margin);
  }

  public void setSpacing(float v) {
    setGap(v);
  }

  public void setDirection(int v) {
    setAlign(v);
  }
}
