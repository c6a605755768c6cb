/*
 * Draws a filled rectangle centred on the given point, sized from a rect. When infiniteWidth is
 * set, the width is Integer.MAX_VALUE. The cached bounds are rebuilt in the constructor and on
 * every update, and draw offsets them by the point and by the padding.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import view.geometry.BoundsProvider;

public class RectShape implements Shape {
    private boolean infiniteWidth = false;
    private int width = 0;
    private int height = 0;
    private boolean autoResize = true;
    private Rect bounds;
    private int padding;

    public RectShape(Rect size, boolean infiniteWidth) {
        this.infiniteWidth = infiniteWidth;
        height = size.height();
        if (infiniteWidth) {
            width = Integer.MAX_VALUE;
        } else {
            width = size.width();
        }
        updateBounds();
    }

    private void updateBounds() {
        // Halving with integer division drops a pixel from odd sizes: width 101 gives -50 to 50. A
        // 100 by 40 rect gives (-50, -20, 50, 20).
        bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    	// Nothing is drawn when the cached bounds are empty, for example when width or height is
    	// 0.
    	if (!bounds.isEmpty()) {
            // Drawn at (200, 100) with padding 5, the 100 by 40 bounds become (145, 75, 255, 125).
            canvas.drawRect(bounds.left + x - padding,
                    bounds.top + y - padding,
                    bounds.right + x + padding,
                    bounds.bottom + y + padding, paint);
        }
    }

    @Override
    public void update(BoundsProvider boundsProvider) {
        if (autoResize) {
            Rect viewPort = boundsProvider.getBounds();
            height = viewPort.height();
            if (infiniteWidth) {
                width = Integer.MAX_VALUE;
            } else {
                width = viewPort.width();
            }
            updateBounds();
        }
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getHeight() {
        // Returns the unpadded height.
        return height;
    }
}
