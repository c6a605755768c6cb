package layout;

import java.util.ArrayList;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

/**
 * Both implementations accept null bounds, which then use the same defaults as a new LayoutBounds.
 * A null res makes them allocate a new result; otherwise they fill res and return it.
 * <p>
 * Used on its own it is a box layout: items in one line, left to right (orientation 1) or top to
 * bottom (orientation 2), separated by gap, inside the padding. align is the cross-axis alignment:
 * in a row 1 top, 2 middle, 3 bottom, 4 stretch; in a column 4 left, 5 centre, 6 right, 7 stretch
 * (2 and 3 also centre and right-align a column). The result holds the width in overflow and the
 * height in extent, as RowLayout and ColumnLayout do.
 */
public class LayoutAlgorithm {
  public static final int HORIZONTAL = 1;
  public static final int VERTICAL = 2;

  public Signal invalidateSignal = new Signal();

  protected int orientation = HORIZONTAL;
  protected float gap = 0;
  protected float paddingLeft = 0;
  protected float paddingTop = 0;
  protected float paddingRight = 0;
  protected float paddingBottom = 0;
  protected int align = 1;

  private final LayoutResult tempResult = new LayoutResult();

  public LayoutResult layout(ArrayList<DisplayObject> items, LayoutBounds bounds, LayoutResult res) {
    boolean horizontal = orientation != VERTICAL;
    float startX = bounds != null ? bounds.x : 0;
    float startY = bounds != null ? bounds.y : 0;
    float minWidth = bounds != null ? bounds.minWidth : 0;
    float minHeight = bounds != null ? bounds.minHeight : 0;
    float maxWidth = bounds != null ? bounds.maxWidth : Float.POSITIVE_INFINITY;
    float maxHeight = bounds != null ? bounds.maxHeight : Float.POSITIVE_INFINITY;
    float boundsWidth = bounds != null ? bounds.width : Float.NaN;
    float boundsHeight = bounds != null ? bounds.height : Float.NaN;

    // Main axis: each item starts where the previous one ended plus the gap.
    float pos = horizontal ? startX + paddingLeft : startY + paddingTop;
    float cross = 0;
    int count = 0;
    for (int i = 0, n = items.size(); i < n; i++) {
      DisplayObject item = items.get(i);
      if (item == null) {
        continue;
      }
      if (count > 0) {
        pos += gap;
      }
      float p = (float) Math.floor(pos);
      if (horizontal) {
        item.setX(p);
        pos += DisplayObjectUtils.INSTANCE.widthOf(item);
        cross = Math.max(cross, DisplayObjectUtils.INSTANCE.heightOf(item));
      } else {
        item.setY(p);
        pos += DisplayObjectUtils.INSTANCE.heightOf(item);
        cross = Math.max(cross, DisplayObjectUtils.INSTANCE.widthOf(item));
      }
      count++;
    }

    float contentWidth;
    float contentHeight;
    if (horizontal) {
      contentWidth = pos + paddingRight - startX;
      contentHeight = cross + paddingTop + paddingBottom;
    } else {
      contentWidth = cross + paddingLeft + paddingRight;
      contentHeight = pos + paddingBottom - startY;
    }
    float w = Float.isNaN(boundsWidth) ? Math.min(maxWidth, Math.max(minWidth, contentWidth)) : boundsWidth;
    float h = Float.isNaN(boundsHeight) ? Math.min(maxHeight, Math.max(minHeight, contentHeight)) : boundsHeight;

    // Cross axis: for example a row of height 100, paddings 10 and an item of height 30 centred
    // puts the item at y = startY + 35.
    for (int i = 0, n = items.size(); i < n; i++) {
      DisplayObject item = items.get(i);
      if (item == null) {
        continue;
      }
      if (horizontal) {
        float free = h - paddingTop - paddingBottom;
        switch (align) {
          case 2:
            item.setY((float) Math.floor(startY + paddingTop + (free - DisplayObjectUtils.INSTANCE.heightOf(item)) / 2));
            break;
          case 3:
            item.setY((float) Math.floor(startY + h - paddingBottom - DisplayObjectUtils.INSTANCE.heightOf(item)));
            break;
          case 4:
            item.setY((float) Math.floor(startY + paddingTop));
            DisplayObjectUtils.INSTANCE.setSizedHeight(item, free);
            break;
          default:
            item.setY((float) Math.floor(startY + paddingTop));
            break;
        }
      } else {
        float free = w - paddingLeft - paddingRight;
        switch (align) {
          case 2:
          case 5:
            item.setX((float) Math.floor(startX + paddingLeft + (free - DisplayObjectUtils.INSTANCE.widthOf(item)) / 2));
            break;
          case 3:
          case 6:
            item.setX((float) Math.floor(startX + w - paddingRight - DisplayObjectUtils.INSTANCE.widthOf(item)));
            break;
          case 7:
            item.setX((float) Math.floor(startX + paddingLeft));
            DisplayObjectUtils.INSTANCE.setSizedWidth(item, free);
            break;
          default:
            item.setX((float) Math.floor(startX + paddingLeft));
            break;
        }
      }
    }

    LayoutResult r = res == null ? new LayoutResult() : res;
    r.overflow = w;
    r.extent = h;
    return r;
  }

  /**
   * The form LayoutContainer calls: the constraints are the bounds, and the result's width and
   * height land in size.
   */
  public void layout(ArrayList<DisplayObject> items, LayoutConstraints constraints, LayoutSize size) {
    LayoutResult r = layout(items, (LayoutBounds) constraints, tempResult);
    size.width = r.overflow;
    size.height = r.extent;
  }

  protected void invalidate() {
    invalidateSignal.dispatch(null);
  }

  public int getOrientation() {
    return orientation;
  }

  public void setOrientation(int v) {
    if (orientation == v) {
      return;
    }
    orientation = v;
    invalidate();
  }

  public float getGap() {
    return gap;
  }

  public void setGap(float v) {
    if (gap == v) {
      return;
    }
    gap = v;
    invalidate();
  }

  public int getAlign() {
    return align;
  }

  public void setAlign(int v) {
    if (align == v) {
      return;
    }
    align = v;
    invalidate();
  }

  public void setPadding(float v) {
    setPaddingLeft(v);
    setPaddingTop(v);
    setPaddingRight(v);
    setPaddingBottom(v);
  }

  public float getPaddingLeft() {
    return paddingLeft;
  }

  public void setPaddingLeft(float v) {
    if (paddingLeft == v) {
      return;
    }
    paddingLeft = v;
    invalidate();
  }

  public float getPaddingTop() {
    return paddingTop;
  }

  public void setPaddingTop(float v) {
    if (paddingTop == v) {
      return;
    }
    paddingTop = v;
    invalidate();
  }

  public float getPaddingRight() {
    return paddingRight;
  }

  public void setPaddingRight(float v) {
    if (paddingRight == v) {
      return;
    }
    paddingRight = v;
    invalidate();
  }

  public float getPaddingBottom() {
    return paddingBottom;
  }

  public void setPaddingBottom(float v) {
    if (paddingBottom == v) {
      return;
    }
    paddingBottom = v;
    invalidate();
  }

  /**
   * In a row this is the cross-axis alignment, the same value as align.
   */
  public int getVerticalAlign() {
    return align;
  }

  public void setVerticalAlign(int v) {
    setAlign(v);
  }
}
