package yo.lib.gl.town.man.moroz;

import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * One gift piece thrown by Moroz: it flies up and falls under the host's gravity, bounces on its
 * ground line losing speed by its elasticity, and stays lying there once it has stopped. Stripes
 * spin while they fly. Speeds are per millisecond.
 */
public class GiftParticle {
	private static final float STOP_SPEED = 0.01f;
	private static final int MAX_BOUNCES = 6;

	public boolean box = false;
	public boolean stripe = false;
	public float elasticity = 0.4f;
	public float stripeRotationSpeed = 0;
	public float x;
	public float y;
	public float xSpeed;
	public float ySpeed;
	public float yGround;
	public float rotation;
	public boolean running = false;

	private final GiftParticleHost myHost;
	private final DisplayObjectContainer myMc;
	private int myBounceCount = 0;

	public GiftParticle(GiftParticleHost host, DisplayObjectContainer mc) {
		myHost = host;
		myMc = mc;
	}

	public DisplayObjectContainer getMc() {
		return myMc;
	}

	public void start() {
		running = true;
		if (stripe && stripeRotationSpeed == 0) {
			stripeRotationSpeed = (float) ((Math.random() - 0.5) * 0.02);
		}
		update();
		myHost.particleStarted(this);
	}

	public void tick(long dt) {
		if (!running) return;
		ySpeed += myHost.groundAcceleration * dt * myHost.scale;
		x += xSpeed * dt;
		y += ySpeed * dt;
		if (stripe) {
			rotation += stripeRotationSpeed * dt;
		}
		if (y >= yGround && ySpeed > 0) {
			y = yGround;
			myBounceCount++;
			ySpeed = -ySpeed * elasticity;
			xSpeed *= elasticity;
			stripeRotationSpeed *= elasticity;
			if (Math.abs(ySpeed) < STOP_SPEED * myHost.scale || myBounceCount >= MAX_BOUNCES) {
				stop();
			}
		}
		update();
	}

	private void update() {
		myMc.setX(x);
		myMc.setY(y);
		myMc.setRotation(rotation);
	}

	private void stop() {
		running = false;
		ySpeed = 0;
		xSpeed = 0;
		myHost.particleStopped(this);
	}
}
