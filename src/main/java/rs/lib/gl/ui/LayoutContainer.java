/*
 * A UiControl whose children are placed by a pluggable LayoutAlgorithm and whose own size is the
 * size the algorithm measures. Adding or removing a child, a resize of any UiControl child, or the
 * algorithm's invalidate signal each invalidate the container. doLayout collects the children to
 * lay out, skipping invisible ones when hideInvisible is set, validates the UiControl children,
 * passes the explicit width and height as constraints and applies the measured size. The layingOut
 * flag drops resize events raised during the container's own pass.
 */
package rs.lib.gl.ui;

import java.util.ArrayList;

import layout.LayoutAlgorithm;
import layout.LayoutConstraints;
import layout.LayoutSize;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

public class LayoutContainer extends UiControl {
  /**
   * One listener instance is shared by all children and the algorithm, which lets it be removed by
   * identity in removeChild.
   */
  private EventListener resizeListener = new EventListener<Event>() {
    public void onEvent(Event event) {
      if (LayoutContainer.this.layingOut) {
        return;
      }

      LayoutContainer.this.invalidate();
    }
  };
  public boolean hideInvisible = true;
  private boolean layingOut = false;
  protected LayoutAlgorithm layoutAlgorithm;
  private LayoutSize measuredSize = new LayoutSize();
  private LayoutConstraints layoutConstraints = new LayoutConstraints();
  /**
   * Reused on every pass and rebuilt from scratch each time.
   */
  private ArrayList<DisplayObject> layoutChildren;

  public LayoutContainer(LayoutAlgorithm layoutAlgorithm) {
    this.layoutAlgorithm = layoutAlgorithm;
    this.layoutChildren = new ArrayList();
    // A changed layout parameter (gap, padding, alignment) lays the children out again.
    layoutAlgorithm.invalidateSignal.add(this.resizeListener);
  }

  public void addChild(DisplayObject child) {
    super.addChild(child);
    if (child instanceof UiControl) {
      ((UiControl)child).onResize.add(this.resizeListener);
    }

    this.invalidate();
  }

  public void addChildAt(DisplayObject child, int index) {
    super.addChildAt(child, index);
    if (child instanceof UiControl) {
      ((UiControl)child).onResize.add(this.resizeListener);
    }

    this.invalidate();
  }

  public LayoutAlgorithm getLayoutAlgorithm() {
    return this.layoutAlgorithm;
  }

  /**
   * Returns the same algorithm as getLayoutAlgorithm.
   */
  public LayoutAlgorithm getLayout() {
    return this.layoutAlgorithm;
  }

  /**
   * Invisible children that are skipped stay children; they are only left out of the layout pass.
   */
  public void setHideInvisible(boolean hideInvisible) {
    if (this.hideInvisible == hideInvisible) {
      return;
    }

    this.hideInvisible = hideInvisible;
    this.invalidate();
  }

  protected void doLayout() {
    this.layingOut = true;
    this.layoutChildren.clear();
    int i = 0;

    // The child count is read once, at the start of the loop.
    for(int count = this.getChildren().size(); i < count; ++i) {
      DisplayObject child = this.getChildAt(i);
      if (!this.hideInvisible || child.isVisible()) {
        if (child instanceof UiControl) {
          ((UiControl)child).validate();
        }

        this.layoutChildren.add(child);
      }
    }

    // Only explicitly set sizes constrain the algorithm; a size the algorithm measured earlier is
    // not fed back in.
    this.layoutConstraints.width = this.explicitWidth;
    this.layoutConstraints.height = this.explicitHeight;
    this.layoutAlgorithm.layout(this.layoutChildren, this.layoutConstraints, this.measuredSize);
    this.setSizeInternal(this.measuredSize.width, this.measuredSize.height, false);
    this.layingOut = false;
  }

  /**
   * Detaching the listener stops a removed child's later resizes from re-laying-out this
   * container.
   */
  public void removeChild(DisplayObject child) {
    super.removeChild(child);
    if (child instanceof UiControl) {
      ((UiControl)child).onResize.remove(this.resizeListener);
    }

    this.invalidate();
  }
}
