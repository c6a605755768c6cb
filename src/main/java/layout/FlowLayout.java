/*
 * Lays items out in wrapping rows. layout gathers items in the shared row list until a column or
 * width limit trips. placeRow then positions that row, empties the list and returns its height,
 * which layout adds to the running y. Null items are skipped, and the result holds the width as
 * overflow and the height as extent.
 */
package layout;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectUtils;

/**
 * Items left to right in rows. A row ends after columnCount items (0 means no limit) or when the
 * next item would pass a set width; horizontal keeps every item in one row. Rows are stacked
 * top to bottom with the same gap, and align places each item vertically within its row
 * (1 top, 2 middle, 3 bottom).
 */
public class FlowLayout extends HorizontalLayout {
  public boolean horizontal = false;
  private int columnCount = 0;

  private final ArrayList<DisplayObject> row = new ArrayList<>();

  public int getColumnCount() {
    return columnCount;
  }

  public void setColumnCount(int v) {
    if (columnCount == v) {
      return;
    }
    columnCount = v;
    invalidate();
  }

  @Override
  public LayoutResult layout(ArrayList<DisplayObject> items, LayoutBounds bounds, LayoutResult res) {
    float startX = bounds != null ? bounds.x : 0;
    float startY = bounds != null ? bounds.y : 0;
    float minWidth = bounds != null ? bounds.minWidth : 0;
    float minHeight = bounds != null ? bounds.minHeight : 0;
    float maxWidth = bounds != null ? bounds.maxWidth : Float.POSITIVE_INFINITY;
    float maxHeight = bounds != null ? bounds.maxHeight : Float.POSITIVE_INFINITY;
    float boundsWidth = bounds != null ? bounds.width : Float.NaN;
    float boundsHeight = bounds != null ? bounds.height : Float.NaN;
    // This is the room for rows inside the side paddings. With no set width it is infinite, so
    // only columnCount wraps rows.
    float rowLimit = Float.isNaN(boundsWidth) ? Float.POSITIVE_INFINITY : boundsWidth - paddingLeft - paddingRight;

    float y = startY + paddingTop;
    float contentWidth = 0;
    float rowWidth = 0;
    boolean firstRow = true;
    row.clear();
    for (int i = 0, n = items.size(); i < n; i++) {
      DisplayObject item = items.get(i);
      if (item == null) {
        continue;
      }
      float w = DisplayObjectUtils.INSTANCE.widthOf(item);
      // The check runs only on a non-empty row, so an item wider than rowLimit still gets a row of
      // its own.
      if (!horizontal && !row.isEmpty()) {
        boolean full = columnCount > 0 && row.size() >= columnCount;
        // Example: with rowLimit 100, gap 10 and items 40 wide, rowWidth is 90 after two items. A
        // third would make 140 > 100, so the row closes with two.
        boolean tooWide = rowWidth + gap + w > rowLimit;
        if (full || tooWide) {
          if (!firstRow) {
            y += gap;
          }
          y += placeRow(startX, y);
          firstRow = false;
          contentWidth = Math.max(contentWidth, rowWidth);
          rowWidth = 0;
        }
      }
      rowWidth += row.isEmpty() ? w : gap + w;
      row.add(item);
    }
    if (!row.isEmpty()) {
      if (!firstRow) {
        y += gap;
      }
      y += placeRow(startX, y);
      contentWidth = Math.max(contentWidth, rowWidth);
    }

    float totalWidth = contentWidth + paddingLeft + paddingRight;
    // Measured from startY, so it spans paddingTop, all rows with the gaps between them, and
    // paddingBottom.
    float totalHeight = y + paddingBottom - startY;
    LayoutResult r = res == null ? new LayoutResult() : res;
    // A set bounds width or height is returned as is. Otherwise the content size is clamped, and
    // max wins when min exceeds it.
    r.overflow = Float.isNaN(boundsWidth) ? Math.min(maxWidth, Math.max(minWidth, totalWidth)) : boundsWidth;
    r.extent = Float.isNaN(boundsHeight) ? Math.min(maxHeight, Math.max(minHeight, totalHeight)) : boundsHeight;
    return r;
  }

  /**
   * Places the collected row at y and returns its height; the row list is emptied.
   */
  private float placeRow(float startX, float y) {
    float rowHeight = 0;
    for (int i = 0; i < row.size(); i++) {
      // Row height is its tallest item. Align 2 or 3 moves shorter items to the middle or bottom,
      // and any other value leaves them at the top.
      rowHeight = Math.max(rowHeight, DisplayObjectUtils.INSTANCE.heightOf(row.get(i)));
    }
    float x = startX + paddingLeft;
    for (int i = 0; i < row.size(); i++) {
      DisplayObject item = row.get(i);
      float h = DisplayObjectUtils.INSTANCE.heightOf(item);
      // Coordinates are floored, but x advances by exact widths, so rounding does not build up
      // along the row.
      item.setX((float) Math.floor(x));
      float itemY = y;
      if (align == 2) {
        itemY = y + (rowHeight - h) / 2;
      } else if (align == 3) {
        itemY = y + rowHeight - h;
      }
      item.setY((float) Math.floor(itemY));
      x += DisplayObjectUtils.INSTANCE.widthOf(item) + gap;
    }
    row.clear();
    return rowHeight;
  }
}
