/*
 * Wraps a Garland effect in a landscape part: it is created on attach when a display object exists
 * and disposed on detach. Style, lamp scale and glow alpha set while there is no garland are held
 * in init fields and applied at creation; once it exists, the setters write to it directly. period
 * -1 and NaN offPhase or frameFraction mean the garland keeps its own values. Lamp colour is
 * recomputed from the context at attach, on distance change and on light changes.
 */
package yo.lib.gl.stage.landscape.parts.garland;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.color.ColorUtils;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class GarlandPart extends LandscapePart {
	private Garland myGarland;
	/**
	 * Reused buffer that applyColorTransform fills and updateLight passes to the garland.
	 */
	float[] lampCtv = ColorUtils.createColorTransform();
	public int period = -1;
	public float offPhase = Float.NaN;
	public float frameFraction = Float.NaN;
	private float myInitLampScale = 1.0F;
	private float myInitGlowAlpha = 1.0F;
	private int myInitStyle = 1;

	public GarlandPart(String name) {
		super(name);
		// The updateLight call this triggers returns early, since no garland exists yet.
		setDistance(1000.0F);
	}

	private void updateLight() {
		if (this.myGarland == null) {
			return;
		}
		// Applies the colour transform for this part's distance to the lamp buffer;
		// skyColorModel.isLightOn decides the night flag.
		this.context.applyColorTransform(this.lampCtv, getDistance(), "light");
		boolean isNight = this.context.skyColorModel.isLightOn();
		this.myGarland.updateLight(this.lampCtv, isNight);
	}

	@Override
	protected void doAttach() {
		// Without a display object no garland is made, so later updates do nothing.
		if (this.dob == null) {
			return;
		}
		this.myGarland = new Garland(getContainer(), getContext().ticker);
		this.myGarland.setNewYearMonitor(this.context.newYearMonitor);
		this.myGarland.setPlay(isPlay());
		this.myGarland.lampScale = this.myInitLampScale;
		this.myGarland.glowAlpha = this.myInitGlowAlpha;
		this.myGarland.setStyle(this.myInitStyle);
		// Sentinel checks: only values set on this part override the garland's defaults.
		if (this.period != -1) {
			this.myGarland.period = this.period;
		}
		if (!Float.isNaN(this.offPhase)) {
			this.myGarland.offPhase = this.offPhase;
		}
		if (!Float.isNaN(this.frameFraction)) {
			this.myGarland.frameFraction = this.frameFraction;
		}
		updateLight();
	}

	@Override
	protected void doDetach() {
		if (this.myGarland == null) {
			return;
		}
		this.myGarland.dispose();
		// Clearing the reference makes later setters store into the init fields, which are applied
		// on the next attach.
		this.myGarland = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.all || delta.lightChanged) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean play) {
		if (this.myGarland == null) {
			return;
		}
		this.myGarland.setPlay(play);
	}

	public Garland getGarland() {
		return this.myGarland;
	}

	@Override
	public void setDistance(float value) {
		super.setDistance(value);
		updateLight();
	}

	public void setGlowAlpha(float value) {
		if (this.myGarland != null) {
			this.myGarland.glowAlpha = value;
		} else {
			this.myInitGlowAlpha = value;
		}
	}

	/**
	 * Same pattern as setGlowAlpha: apply now if attached, otherwise keep it for doAttach.
	 */
	public void setLampScale(float value) {
		if (this.myGarland != null) {
			this.myGarland.lampScale = value;
		} else {
			this.myInitLampScale = value;
		}
	}

	public void setStyle(int value) {
		if (this.myGarland != null) {
			this.myGarland.setStyle(value);
		} else {
			this.myInitStyle = value;
		}
	}
}
