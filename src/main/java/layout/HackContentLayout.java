package layout;

/**
 * A row whose content is inset by margins (left, top, right). alignment is the row's vertical
 * alignment, as in HorizontalLayout.
 */
public class HackContentLayout extends HorizontalLayout {
  public void setLeftMargin(float v) {
    setPaddingLeft(v);
  }

  public void setTopMargin(float v) {
    setPaddingTop(v);
  }

  public void setRightMargin(float v) {
    setPaddingRight(v);
  }

  public void setAlignment(int v) {
    setAlign(v);
  }
}
