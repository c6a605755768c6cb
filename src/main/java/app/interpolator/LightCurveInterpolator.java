/*
 * Singleton point interpolator that maps inputs from 0 to 1 onto a curve starting at 0.30 and
 * ending at 1.00.
 */
package app.interpolator;

import rs.lib.mp.interpolator.InterpolationPoint;
import rs.lib.mp.interpolator.PointInterpolator;

public final class LightCurveInterpolator extends PointInterpolator {
	public static final LightCurveInterpolator INSTANCE = new LightCurveInterpolator();

	private LightCurveInterpolator() {
		// Points go in ascending input order; output climbs steeply between 0.40 and 0.60.
		super(new InterpolationPoint[]{
			new InterpolationPoint(0.00f, 0.30f),
			new InterpolationPoint(0.40f, 0.45f),
			new InterpolationPoint(0.60f, 0.90f),
			new InterpolationPoint(1.00f, 1.00f)});
	}
}
