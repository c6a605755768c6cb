/*
 * A landscape actor that walks from point to point inside its flock's pivot rectangle. Each step
 * picks a random target in that rectangle, converts the target's y into world depth through the
 * projector, chooses a speed and sets a velocity aimed at the target. tick moves the actor until
 * the distance covered passes the step length, then starts the next step. Nothing moves until
 * start() is called, and the flock calls updateLight whenever its light changes.
 */
package yo.lib.gl.effects.sheep;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.Rectangle;

import app.gradient.ColorTransforms;
import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.mp.gl.landscape.core.LandscapeView;

/**
 * Represents one sheep in a SheepFlock
 */
public class Sheep extends LandscapeActor {
	/**
	 * Used as the tint colour in updateLight; the flock may overwrite it with a darker value for
	 * one sheep.
	 */
	public int color = 0xcccccc;
	/**
	 * x is a horizontal position; y holds a world depth taken from the projector, not a screen y.
	 */
	private Matrix2 myTargetPoint = new Matrix2();
	private float mySpeed = 0;
	/**
	 * Stays NaN until the first step starts; tick returns early before then because speed is still
	 * 0.
	 */
	private float myStepLength = Float.NaN;
	private float myStepProgress = 0;
	private float[] colorTransform;
	private SheepFlock myFlock;

    public Sheep(SheepFlock flock, LandscapeView view, DisplayObject content) {
        super(view, content);
		colorTransform = ColorUtils.createTransform();
		this.myFlock = flock;
	}


	private void onStepFinish() {
		this.myStepProgress = 0;
		this.myStepLength = 0;
		startNextStep();
	}

	private void startNextStep() {
		Rectangle pivotRect = this.myFlock.getPivotRect();

		Matrix2 targetPoint = this.myFlock.randomisePointInsideArea(pivotRect);
		this.myTargetPoint.x = targetPoint.x;
		this.myTargetPoint.y = this.getProjector().distanceAt(targetPoint.y);

		// A speed of 0 only occurs before the first step, because onStepFinish keeps the previous
		// speed.
		if (this.mySpeed == 0) {
			this.mySpeed = 0.001f;
		}
		else {
			// a fast sheep is more likely to keep a random fast speed
			float fastProbability = this.mySpeed > 0.001f ? 0.7f : 0.2f;
			if (Math.random() < fastProbability)
				this.mySpeed = (float)((2 + Math.random() * 5) / 1000);
			else
				this.mySpeed = 0.001f;
		}
		
		// The comparison above sees the speed already scaled by vectorScale from the previous
		// step.
		this.mySpeed *= this.myFlock.vectorScale;
		
		float dx = this.myTargetPoint.x - this.getWorldX();
		float dz = this.myTargetPoint.y - this.getWorldZ();
		float stepLength = (float)Math.sqrt(dx * dx + dz * dz);
		this.myStepLength = stepLength;
		this.myStepProgress = 0;
		// Dividing by the length makes the velocity's magnitude equal the speed; for example, dx
		// 30, dz 40, length 50 and speed 0.002 give vx 0.0012 and vz 0.0016.
		this.vx = dx * this.mySpeed / stepLength;
		this.vz = dz * this.mySpeed / stepLength;
	}

	@Override
	protected void doDispose() {

		super.doDispose();
	}
	
	public void start() {
		startNextStep();
	}


	@Override
	public void tick(long deltaTime) {
		super.tick(deltaTime);
		if (this.mySpeed == 0) return;
		
		float dt = deltaTime;
		this.myStepProgress += this.mySpeed * dt;
		
		// On the tick that overshoots, the sheep does not move; a new step begins from where it
		// stands.
		if (this.myStepProgress > this.myStepLength) {
			onStepFinish();
			return;
		}
		
		this.setWorldX(this.getWorldX() + this.vx * dt);
		this.setWorldZ(this.getWorldZ() + this.vz * dt);
	}

	public void updateLight(float[] lightTransform, float temperatureFactor) {
		ColorUtils.setTint(this.colorTransform, this.color, temperatureFactor);
		ColorUtils.applyLight(this.colorTransform, lightTransform);
		ColorTransforms.apply(content, this.colorTransform);
	}
}
