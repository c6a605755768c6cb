/*
 * Wraps a single UiControl and sizes itself to match it. A resize of the content invalidates the
 * container, and the layingOut flag ignores the resize that the container's own layout pass
 * causes.
 */
package rs.lib.gl.ui;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;

public class ContentContainer extends UiControl {
  private UiControl content;
  private EventListener resizeListener = new EventListener<Event>() {
    public void onEvent(Event event) {
      if (ContentContainer.this.layingOut) {
        return;
      }

      ContentContainer.this.invalidate();
    }
  };
  private boolean layingOut = false;

  public ContentContainer(UiControl content) {
    if (content != null) {
      this.setContent(content);
    }
  }

  /**
   * With no content the container falls back to 20 by 20; otherwise the content is validated first
   * so that the size read from it is current.
   */
  protected void doLayout() {
    this.layingOut = true;
    float width = 20.0F;
    float height = 20.0F;
    if (this.content != null) {
      this.content.validate();
      width = this.content.getWidth();
      height = this.content.getHeight();
    }

    this.setSizeInternal(width, height, false);
    if (this.content != null) {
      DisplayObject xTarget = this.content;
      // Moving the content to its pivot puts its top-left corner at the container's origin.
      xTarget.setX(xTarget.getPivotX());
      DisplayObject yTarget = this.content;
      yTarget.setY(yTarget.getPivotY());
    }
    this.layingOut = false;
  }

  /**
   * The old content's resize listener is removed before it is detached, so its later resizes no
   * longer invalidate this container.
   */
  public void setContent(UiControl content) {
    if (this.content == content) {
      return;
    } else {
      if (this.content != null) {
        this.content.onResize.remove(this.resizeListener);
        this.removeChild(this.content);
      }

      this.content = content;
      if (content != null) {
        this.addChild(content);
        this.content.onResize.add(this.resizeListener);
      }

      this.invalidate();
    }
  }
}
