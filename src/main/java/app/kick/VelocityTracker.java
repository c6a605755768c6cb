/*
 * Tracks the kicker's foot and estimates its velocity. setPosition records each position with the
 * wall-clock time, moves the sprite, then calls updateVelocity, which trims old points and
 * averages the movement that remains. FootballKick reads the position, scaleFactor and velocity
 * for its collision test.
 */
package app.kick;

import java.util.ArrayList;

import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.TextureQuad;

public class VelocityTracker {


    private float x = 0;
    private float y = 0;
    private Matrix2 velocity = new Matrix2();
    private ArrayList<TimedPoint> trail = new ArrayList<TimedPoint>();
    private TextureQuad sprite;
    private FootballScreen pitch;
    public boolean enabled = true;
    /**
     * Used by FootballKick as the foot's collision radius.
     */
    public float scaleFactor;


    public VelocityTracker(FootballScreen pitch, TextureQuad s) {
        sprite = s;
        this.pitch = pitch;
    }

    public TextureQuad getSprite() {
        return sprite;
    }


    public Matrix2 getVelocity() {
        return velocity;
    }


    public float getX() {
        return x;
    }


    public float getY() {
        return y;
    }


    public void setPosition(float newX, float newY) {
        x = newX;
        y = newY;
        long t = System.currentTimeMillis();
       final TimedPoint point = new TimedPoint(t, new Matrix2(x, y));
        trail.add(point);
        sprite.setX(x);
        sprite.setY(y);
        updateVelocity();
    }


    public void updateVelocity() {
        long now = System.currentTimeMillis();

        // dump points that are 150ms old or older
        while (trail.size() != 0 && now - trail.get(0).timestamp >= 150) {
            trail.remove(0);
        }
        float deltaX = 0;
        float deltaY = 0;
        long totalTime = 0;
        if (trail.size() != 0) {
            TimedPoint lastPoint = null;
            for (int i = 0; i < trail.size(); i++) {
                TimedPoint point = trail.get(i);
                if (lastPoint != null) {
                    // The summed step differences equal the last point minus the first, so this is
                    // net movement over the trail's time span.
                    deltaX += point.point.x - lastPoint.point.x;
                    deltaY += point.point.y - lastPoint.point.y;
                    totalTime += point.timestamp - lastPoint.timestamp;
                }
                lastPoint = point;
            }
            // With fewer than 20 ms of history, including a single point, the velocity is set to
            // zero instead of dividing by a tiny time.
            if (totalTime < 20) {
                velocity.x = 0;
                velocity.y = 0;
                return;
            }
            deltaX = deltaX / totalTime;
            deltaY = deltaY / totalTime;
        }

        float uiScale = pitch.uiScale;
        // Converts pixels per millisecond into FootballKick's speed units; at uiScale 1, 1 pixel
        // per millisecond becomes 5.
        float multiplier = 1000 / (200 * uiScale);
        velocity.x = deltaX * multiplier;
        velocity.y = deltaY * multiplier;
    }


}
