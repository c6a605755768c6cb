/*
 * Contract for filled shapes drawn at a point with padding. Each shape is resized from a bounds
 * provider and reports its height.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import view.geometry.BoundsProvider;

public interface Shape {
    void draw(Canvas canvas, Paint paint, int x, int y);
    void update(BoundsProvider boundsProvider);
    void setPadding(int padding);
    int getHeight();
}
