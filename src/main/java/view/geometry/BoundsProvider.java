/*
 * Supplies a bounding Rect and a center Point for an on-screen region.
 */
package view.geometry;

import android.graphics.Point;
import android.graphics.Rect;

public interface BoundsProvider {

    Rect getBounds();

    Point getCenter();

}
