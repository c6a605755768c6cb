package yo.lib.gl.town.vehicle;

import app.assets.SoundBase;
import app.config2.FloatRange;
import app.random.RandomUtils;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.town.street.WelriVex;

/**
 * Anything on wheels that rides along a street: cars, motorbikes, baby carriages. It is built from
 * a symbol of the street's actors sprite tree. vx is the riding speed (px per ms, always >= 0); the
 * direction (1 = to the left, 2 = to the right) gives its sign. Wheels ("wheel1", "wheel2" children
 * of the symbol) roll with the motion. The body colour (color1, -1 = not chosen) is tinted on the
 * "body" child and lit like the ground at the vehicle's depth; lamps use the air light.
 */
public class StreetVehicle extends LandscapeActor {
	/** Riding. */
	public static final int STATE_RIDE = 0;
	/** Standing (at a stop, a door). */
	public static final int STATE_STOP = 1;
	/** Gone off the street. */
	public static final int STATE_EXIT = 2;

	public final EventDispatcher<VehicleStateChangeEvent> onStateChange = new EventDispatcher<>();

	protected WelriVex welriVex;
	public int color1 = -1;
	public int color2 = -1;
	public String[] honkSoundNames;
	public String[] tapSoundNames;
	/** The speed the vehicle keeps when nothing holds it, px per ms. */
	public float preferredVx = Float.NaN;
	/** How fast the speed changes, px per ms per ms. */
	public float preferredAcceleration = 0.0001f;

	protected float[] light = ColorUtils.createColorTransform();
	protected float[] airLight = ColorUtils.createColorTransform();
	protected float[] v = ColorUtils.createColorTransform();
	protected boolean isDark = false;
	protected DisplayObject wheel1;
	protected DisplayObject wheel2;

	private final float mySymbolScale;
	private final FloatRange mySpeedRange = new FloatRange(0.15f, 0.25f);
	private float myVectorIdentityWidth = 0;
	private float myWheelRadius = 12;
	private int myState = STATE_STOP;

	public StreetVehicle(WelriVex welriVex, String symbolName, float symbolScale) {
		super(welriVex.getView(), welriVex.getActorsSpriteTree().buildByKey(symbolName));
		this.welriVex = welriVex;
		this.name = symbolName;
		mySymbolScale = symbolScale;
		DisplayObjectContainer c = getContainer();
		wheel1 = c.getChildByNameOrNull("wheel1");
		wheel2 = c.getChildByNameOrNull("wheel2");
		setInteractive(true);
		setZOrderUpdateEnabled(true);
		toDisposeOnExit = true;
	}

	public WelriVex getWelriVex() {
		return welriVex;
	}

	/**
	 * Scale of the vector symbol relative to the landscape vector units.
	 */
	public float getSymbolScale() {
		return mySymbolScale;
	}

	public FloatRange getSpeedRange() {
		return mySpeedRange;
	}

	public int getColor() {
		return color1;
	}

	/**
	 * Width of the vehicle in vector units, before the landscape scale.
	 */
	public void setVectorIdentityWidth(float value) {
		myVectorIdentityWidth = value;
	}

	/**
	 * Width on the street in px.
	 */
	public float getIdentityWidth() {
		return myVectorIdentityWidth * getLandscapeVectorScale() * 0.85f * Math.abs(getScale());
	}

	public void setWheelRadius(float value) {
		myWheelRadius = value;
	}

	public int getState() {
		return myState;
	}

	protected void setState(int state) {
		if (myState == state) return;
		myState = state;
		onStateChange.dispatch(new VehicleStateChangeEvent(this, state));
	}

	/**
	 * Colour and speed chosen at random where not set yet.
	 */
	public void randomise() {
		if (Float.isNaN(preferredVx)) {
			preferredVx = mySpeedRange.randomValue() * getLandscapeVectorScale() / 2.86f;
		}
	}

	private final EventListener<DeltaEvent> onContextChange = e -> updateLight();

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		doStageAddedBeforeLight();
		updateLight();
		getLandscapeView().getContext().onChange.add(onContextChange);
	}

	@Override
	protected void doStageRemoved() {
		getLandscapeView().getContext().onChange.remove(onContextChange);
		super.doStageRemoved();
	}

	/**
	 * Called when the vehicle joins the stage, before the first lighting: the place to choose
	 * the look from the options set beforehand.
	 */
	protected void doStageAddedBeforeLight() {
	}

	public void updateLight() {
		if (isDisposed() || parent == null) return;
		float distance = getWorldZ() / getLandscapeView().getProjector().getPixelsPerMeter();
		ColorUtils.identity(light);
		getLandscapeView().getContext().applyColorTransform(light, distance, "ground", 0xffffff);
		ColorUtils.identity(airLight);
		getLandscapeView().getContext().applyColorTransform(airLight, distance, "light", 0xffffff);
		// Dark when the ground light is less than half of full daylight.
		isDark = (light[0] + light[1] + light[2]) / 3f < 0.5f;
		doUpdateLight();
	}

	/**
	 * Applies the light to the symbol's parts; subclasses light their own parts after this.
	 */
	protected void doUpdateLight() {
		DisplayObjectContainer c = getContainer();
		DisplayObject body = c.getChildByNameOrNull("body");
		if (body != null) {
			if (color1 != -1) {
				ColorUtils.setColor(v, color1);
				ColorUtils.multiply(v, light);
				body.setColorTransform(v);
			} else {
				body.setColorTransform(light);
			}
		}
		DisplayObject body2 = c.getChildByNameOrNull("body2");
		if (body2 != null) {
			ColorUtils.setColor(v, color2 != -1 ? color2 : 0xffffff);
			ColorUtils.multiply(v, light);
			body2.setColorTransform(v);
		}
		DisplayObject details = c.getChildByNameOrNull("details");
		if (details != null) {
			details.setColorTransform(light);
		}
		if (wheel1 != null) wheel1.setColorTransform(light);
		if (wheel2 != null) wheel2.setColorTransform(light);
	}

	@Override
	protected void doTap(PixiEvent event) {
		doTapSound();
	}

	protected void doTapSound() {
		String[] names = tapSoundNames != null ? tapSoundNames : honkSoundNames;
		if (names == null || names.length == 0) return;
		honk(RandomUtils.randomElement(names));
	}

	public void honk(String soundName) {
		startSound(soundName, 1f);
	}

	/**
	 * Plays a sound from the vehicle's place: panned by its screen x and quieter with depth.
	 */
	public void startSound(String soundName, float volume) {
		SoundBase soundBase = getLandscapeView().getContext().getSoundBase();
		if (soundBase == null) return;
		float factor = volume * 0.4f;
		float z = welriVex.identityVolumeZ;
		if (!Float.isNaN(z) && getWorldZ() > 0) {
			factor *= z * z / (getWorldZ() * getWorldZ());
		}
		float pan = getScreenX() / getLandscapeView().getWidth() * 2 - 1;
		pan = Math.min(1f, Math.max(-1f, pan));
		soundBase.startSound("yolib/" + soundName, Math.min(1f, Math.max(0f, factor)), pan, 0);
	}

	/**
	 * Moves the speed toward targetVx by acceleration per ms.
	 */
	protected void tickSpeed(long dt, float targetVx, float acceleration) {
		if (Float.isNaN(targetVx) || vx == targetVx) return;
		float dv = acceleration * dt;
		if (vx < targetVx) {
			vx = Math.min(targetVx, vx + dv);
		} else {
			vx = Math.max(targetVx, vx - dv);
		}
	}

	/**
	 * Moves the vehicle by its speed in its direction and rolls the wheels.
	 */
	protected void tickMotion(long dt) {
		float dx = vx * dt * getDirectionSign();
		if (dx == 0) return;
		setWorldX(getWorldX() + dx);
		float r = myWheelRadius * getLandscapeVectorScale() * 0.85f * Math.abs(getScale());
		if (r > 0) {
			float da = dx / r;
			if (wheel1 != null) wheel1.setRotation(wheel1.getRotation() + da);
			if (wheel2 != null) wheel2.setRotation(wheel2.getRotation() + da);
		}
	}

	/**
	 * Puts the vehicle on the street and makes it ride.
	 */
	public void start() {
		if (isDisposed()) return;
		if (parent == null) {
			welriVex.addActor(this);
		}
		if (Float.isNaN(preferredVx)) randomise();
		setPlay(true);
		setState(STATE_RIDE);
	}

	/**
	 * The vehicle has gone off the street.
	 */
	protected void leave() {
		setState(STATE_EXIT);
		exited();
	}
}
