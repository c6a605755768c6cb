/*
 * Simulates a kicked ball on a FootballScreen. Each update call applies gravity and a
 * speed-squared drag, moves the ball, bounces it off the side walls, reports when it drops below
 * the pitch, and tests it against the kicker's foot. A hit in handleFootCollision sends the ball
 * upward, with extra speed from an upward foot swing, and sideways by where it struck the foot.
 * The pitch's uiScale converts simulated speed into pixels.
 */
package app.kick;

import app.math.MathUtils;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.TextureQuad;

public class FootballKick {
    private float radius = 0; // scaled radius
    /**
     * Set to -1 when no scale animation is running; any other value is the radius that update
     * moves toward.
     */
    private float targetScale = -1;
    private float scaleRate = -1;
    private float x = 0;
    private float y = 0;
    private float velocityY = 0;
    private float rotation = 0;
    private float mass = 1;
    private TextureQuad sprite;
    /**
     * Supplies difficulty, kicker, uiScale, bounds and sound playback, and receives the caught and
     * lost callbacks.
     */
    private FootballScreen pitch;

    public FootballKick(FootballScreen pitch, TextureQuad s) {
        Matrix2 mat2D = new Matrix2();
        sprite = s;
        this.pitch = pitch;
    }

    private void playKickSound(float velocity){
        // change volume based on velocity
        float maxVelocity = 7;
        float minVelocity = 4;
        // The speed is taken as an absolute value, so the negative upward speeds passed from
        // handleFootCollision work too; the result times 20 is the volume, so 0.7 gives 14.
        float bias = MathUtils.interpolate(Math.abs(velocity), minVelocity, maxVelocity, 0.1f, 0.7f);
        float volume = bias * 20;
        pitch.playSound("soccer_kick", volume, this.x);
    }

    private void updateRotation() {
        // Rotation is recomputed only on a foot hit, and update adds it to the sprite each frame;
        // for example, velocityX 0.5 gives 20 degrees, about 0.349 radians, per frame.
        double rotationAngle = velocityX * 40;
        // convert to radians
        rotation = (float) (rotationAngle * 3.141592653589793 / 180);
    }

    public void reset() {

    }

    private float baseScale = 0;

    public float getBaseScale() {
        return baseScale;
    }

    public TextureQuad getSprite() {
        return sprite;
    }


    public void setBaseScale(float value) {
        baseScale = value;
    }


    /**
     * Precondition: setBaseScale must already hold a nonzero value, because the sprite scale is
     * radius divided by baseScale; an unchanged value returns early and leaves the sprite as it
     * is.
     */
    public void setRadius(float v) {

        if (radius == v) {
            return;
        }
        radius = v;
        float scale = v / baseScale;
        sprite.setScaleX(scale);
        sprite.setScaleY(scale);
    }

    /**
     * NaN aims the animation at baseScale itself, which is sprite scale 1; otherwise the target
     * radius baseScale times scale gives sprite scale equal to scale once reached.
     */
    public void animateScaleTo(float scale) {
        float onScale = baseScale;
        if (!Float.isNaN(scale)) {
            onScale = baseScale * scale;
        }
        targetScale = onScale;
        scaleRate = 0.02f;
    }

    public void setX(float v) {
        x = v;
        sprite.setX(x);
    }


    public void setY(float _y) {
        y = _y;
        sprite.setY(y);
    }

    private float velocityX = 0;
    private float damping = 0;
    private float acceleration = 0;

    public void handleFootCollision() {
        FootballScreen pitch = this.pitch;
        Difficulty difficulty = pitch.difficulty;
        VelocityTracker kicker = pitch.kicker;
        // Ball and foot are treated as circles, and they overlap when the distance between centres
        // is less than the sum of their radii.
        float totalRadius = kicker.scaleFactor + radius;
        float distanceX = x - kicker.getX();
        float distanceY = y - kicker.getY();
        float distance = (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));

        float collisionDistance = distance - totalRadius;

        // Only a falling ball, with positive velocityY, can be kicked, so a ball already rising
        // through the foot is not hit again.
        if (collisionDistance < 0 && velocityY > 0) {
            // collision
            pitch.onBallCaught();

            // reposition the ball to avoid overlap
            x = x - (distanceX * collisionDistance / distance);
            y = y - (distanceY * collisionDistance / distance);
            distanceX = x - kicker.getX();
            distanceY = y - kicker.getY();
            distance = (float) Math.sqrt(Math.pow(distanceX, 2) + Math.pow(distanceY, 2));


            // bounce the ball off the foot
            if (distanceY > 0) {
                distanceY = 0;
            }
            float cosFootImpactAngle = distanceX / distance;
            float sinFootImpactAngle = -distanceY / distance;
            if (sinFootImpactAngle < 0) {
                throw new Error("cosFootImpactAngle < 0");
            }
            float vratio = 1;
            float velocity = vratio * difficulty.kickScale;
            Matrix2 footVelocity = kicker.getVelocity();
            boolean isKicking = footVelocity.y < -0.5; // up
            float screenScale = pitch.uiScale;
            // A slow fall gets a minimum of 4, then speeds under 5 grow by 1.2; for example, 3
            // becomes 4, then 4.8, then is multiplied by kickScale.
            if (velocityY < 4) {
                velocityY = 4;
            }

            if (Math.abs(velocityY) < 5) {
                velocityY *= 1.2;
                // random chance of a faster kick
                if (isKicking && Math.random() < difficulty.spawnJitter) {
                    velocityY *= difficulty.maxSpeed;
                }
                velocityY *= velocity;

            }
            // a kick should always go up
            if (y > kicker.getY()) {
                velocityY = 8;
            }

            // After the sign flip the speed is upward, and a foot moving up lowers it further,
            // which makes the kick stronger.
            velocityY = -velocityY; // up is negative

            // footVelocity.y is negative when the foot moves up, so an upward swing adds to the
            // upward speed.
            velocityY += footVelocity.y; // higher foot speed gives a bounce


            // play a sound
            playKickSound(velocityY);

            // Adjust horizontal velocity based on how far left or right the ball hits the foot
            float difficultyScale = (float) (1 - Math.exp(-Math.abs(cosFootImpactAngle) * difficulty.speedFactor));

            velocityX = cosFootImpactAngle < 0 ? -difficultyScale : difficultyScale; // left or right
            velocityX *= difficulty.ballScale;

            // Adds a random horizontal offset between -spawnRate/2 and +spawnRate/2.
            velocityX += difficulty.spawnRate * (Math.random() - 0.5);

            updateRotation();
        }

    }


    public void update(long deltaT) {
        long deltaMs = deltaT;
        float deltaTime = deltaT / 1000f; // seconds
        float footballMass = mass;
        float gravity = 9.8f; // m/s^2
        float scaleFactor = 0.02f;

        float vUp = velocityY;

        float gravitationalForce = footballMass * gravity;
        // Drag grows with the square of the vertical speed and opposes the ball's movement; with
        // mass 1, rising at -10 gives 9.8 × (1 + 2) = 29.4 downward, and falling at 5 gives 9.8 ×
        // (1 - 0.5) = 4.9.
        float frictionForce = scaleFactor * vUp * vUp;

        if (velocityY > 0) {
            frictionForce = -frictionForce;
        }

        float totalAcceleration = (gravitationalForce + frictionForce * gravitationalForce) / footballMass;
        acceleration = totalAcceleration;
        velocityX = velocityX + (damping * deltaTime);
        velocityY = velocityY + (totalAcceleration * deltaTime);
        FootballScreen pitch = this.pitch;
        float uiScale = pitch.uiScale;
        // Simulated speed is scaled by 200 × uiScale to get pixels per second, which
        // VelocityTracker's multiplier reverses.
        x = x + (velocityX * deltaTime * 200 * uiScale);
        y = y + (velocityY * deltaTime * 200 * uiScale);

        float playAreaY = pitch.getY() + pitch.getHeight();
        // The ball counts as lost only when its top edge has passed the bottom of the pitch;
        // update still runs the rest of the frame.
        if (y - radius > playAreaY) {
            pitch.onBallLost(this);
        }

        Difficulty difficulty = pitch.difficulty;
        if (x - radius < pitch.getX()) {
            x = pitch.getX() + radius;
            // On the left wall the sign flips before baseSpeed is applied as a minimum, so the
            // ball leaves moving right at baseSpeed or more.
            velocityX = -velocityX;
            if (velocityX < difficulty.baseSpeed) {
                velocityX = difficulty.baseSpeed;
            }
        } else if (x + radius > pitch.getX() + pitch.getWidth()) {
            x = pitch.getX() + pitch.getWidth() - radius;
            // On the right wall baseSpeed is applied as a minimum before the sign flips, so the
            // ball leaves moving left at baseSpeed or faster.
            if (velocityX < difficulty.baseSpeed) {
                velocityX = difficulty.baseSpeed;
            }
            velocityX = -velocityX;
        }

        handleFootCollision();

        sprite.setX(x);
        sprite.setY(y);
        sprite.setRotation(sprite.getRotation() + rotation);

        if (targetScale != -1) {
            // The radius changes by scaleRate per millisecond, for example 0.02 × 16 ms = 0.32 per
            // frame, and is clamped to the target before the animation is cleared.
            float dist = scaleRate * deltaMs;
            if (targetScale > radius) {
                setRadius(radius + dist);
                if (radius >= targetScale) {
                    setRadius(targetScale);
                    targetScale = -1;
                }
            } else {
                setRadius(radius - dist);
                if (radius <= targetScale) {
                    setRadius(targetScale);
                    targetScale = -1;
                }
            }
        }
    }

}
