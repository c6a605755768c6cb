/*
 * Computes a view's bounds and center in window coordinates, starting from getLocationInWindow.
 */
package view.geometry;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewBounds implements BoundsProvider {

    private final View view;

    public ViewBounds(View view) {
        this.view = view;
    }


    /**
     * The bounds use the measured size, while getCenter uses the laid-out size, so the two can
     * disagree before layout finishes.
     */
    @Override
    public Rect getBounds() {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        int left = location[0];
        int top = location[1];
        int right = left + view.getMeasuredWidth();
        int bottom = top + view.getMeasuredHeight();

        return new Rect(left, top, right, bottom);
    }

    @Override
    public Point getCenter() {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        // Integer division halves the size, so a view 101 pixels wide at x 10 has its center at x
        // 60.
        int centerX = location[0] + view.getWidth() / 2;
        int centerY = location[1] + view.getHeight() / 2;

        return new Point(centerX, centerY);
    }
}
