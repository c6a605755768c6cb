/*
 * Draws a filled oval twice as wide as it is tall, centred on the given point. It is sized like
 * CircleShape from a fixed value or from half a rectangle's larger side, and it is resized on
 * every update.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import view.geometry.BoundsProvider;

public class OvalShape implements Shape {
    private int padding;
    private int size = 200;
    private boolean autoSize = true;

    public OvalShape(int size) {
        this.size = size;
    }

    public OvalShape(Rect rect) {
        this(halfLargerSide(rect));
    }

    public OvalShape(BoundsProvider boundsProvider) {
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
            // r is a float, so r / 2 keeps halves. With size 100 and padding 10, r is 110 and the
            // oval box is 220 wide and 110 tall.
            float r = size + padding;

            RectF rect = new RectF(x - r, y - r / 2, x + r, y + r / 2);
            canvas.drawOval(rect, paint);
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
        // Returns the unpadded size, which is twice the oval's unpadded half-height.
        return size;
    }
}
