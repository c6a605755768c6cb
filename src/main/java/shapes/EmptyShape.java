/*
 * A Shape that draws nothing, ignores bounds and padding, and always reports a height of 0.
 */
package shapes;

import android.graphics.Canvas;
import android.graphics.Paint;

import view.geometry.BoundsProvider;

public class EmptyShape implements Shape {
    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y) {
    }

    @Override
    public void update(BoundsProvider boundsProvider) {
    }

    @Override
    public void setPadding(int padding) {
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
