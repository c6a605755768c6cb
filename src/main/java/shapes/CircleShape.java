/*
 * Draws a filled circle centred on the given point. Its radius comes either from a fixed size or
 * from half the larger side of a bounds rectangle. The radius is recomputed on each update because
 * autoSize is never turned off.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import view.geometry.BoundsProvider;

public class CircleShape implements Shape {
    private int padding;
    /**
     * This default is replaced by every constructor, since each one ends in the size constructor.
     */
    private int size = 200;
    private boolean autoSize = true;

    public CircleShape(int size) {
        this.size = size;
    }

    public CircleShape(Rect rect) {
        this(halfLargerSide(rect));
    }

    public CircleShape(BoundsProvider boundsProvider) {
        this(boundsProvider.getBounds());
    }

    /**
     * Integer division rounds down: a 301 by 100 rect gives 150.
     */
    public static int halfLargerSide(Rect rect) {
        return Math.max(rect.width(), rect.height()) / 2;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    	if (size > 0) {
            // Padding enlarges only the drawn radius. getHeight reports the unpadded diameter.
            canvas.drawCircle(x, y, size + padding, paint);
        }
    }

    @Override
    public void update(BoundsProvider boundsProvider) {
        if (autoSize) {
            size = halfLargerSide(boundsProvider.getBounds());
        }
    }

    @Override
    public void setPadding(int padding) {
        this.padding = padding;
    }

    @Override
    public int getHeight() {
        return size * 2;
    }
}
