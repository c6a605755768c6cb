/*
 * Pairs a recorded position with its millisecond timestamp for the velocity trail.
 */
package app.kick;

import rs.lib.mp.pixi.Matrix2;

public class TimedPoint {
    public long timestamp;
    public Matrix2 point;
    public TimedPoint(long timestamp, Matrix2 point) {
        this.timestamp = timestamp;
        this.point = point;
    }
}
