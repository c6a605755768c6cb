/*
 * Adds lit building windows to a landscape container. Attaching builds a BuildingLights object,
 * fills its window sheet from scaled WindowData, then syncs play state and colors; detaching
 * removes and disposes it. A full context change refreshes moment and location as well as colors,
 * a light-only change just re-tints.
 */
package app.landscape.parts;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.color.ColorUtils;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class BuildingLightsPart extends LandscapePart {
	private float scale;
	private BuildingLights lights;
	private BuildingWindowSheet windowSheet;
	private float[] airColor = ColorUtils.createColorTransform();

	public BuildingLightsPart(String name) {
		super(name);
	}

	@Override
	protected void doAttach() {
		// Capacity equals the windows addWindows adds: every four-value entry in windowData except
		// the first 21.
		lights = new BuildingLights(WindowData.windowData.length / 4 - 21);
		windowSheet = lights.windowSheet;
		getContainer().addChild(lights);
		addWindows();
		// Called once, after every window has been added.
		windowSheet.complete();
		lights.setPlay(isPlay());
		update();
	}

	@Override
	protected void doPlay(boolean play) {
		lights.setPlay(play);

	}

	@Override
	protected void doDetach() {
		getContainer().removeChild(lights);
		lights.dispose();
		lights = null;
	}

	private void addWindows() {
		scale = getVectorScale();
		double[] data = WindowData.windowData;
		int wc = data.length / 4;
		// the first 21 windows are not lit
		for (int i = 21; i < wc; i++) {
			// Each window is four consecutive values x, y, width, height; for example window 21
			// reads indices 84 to 87.
			int q = i * 4;
			double x = data[q];
			x *= scale;
			double y = data[q + 1];
			y *= scale;
			double w = data[q + 2];
			w *= scale;
			double h = data[q + 3];
			h *= scale;
			int color = BlFactory.randomiseDistantWindowColor();
			// Width and height are rounded up, so a scaled 3.2 becomes 4.
			windowSheet.addWindow(color, (float) x, (float) y, (float) Math.ceil((float) w), (float) Math.ceil((float) h));
			windowSheet.currentRoomCount++;
		}

	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		if (delta.all) {
			update();
		}
		else
		if (delta.lightChanged) {
			updateLight();
		}
	}

	private void update() {
		lights.setMoment(context.getMoment());
		lights.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
		updateLight();
	}
	
	private void updateLight() {
		// Winter seasons use the snow distance tint, other seasons the ground one, both at
		// distance 1500.
		boolean isEpisodeWinter = context.getMomentDay().getSeasonId().equals("winter");
		setDistanceColorTransform(getContainer(), 1500, isEpisodeWinter ? "snow" : "ground");
		float[] t = airColor;
		// The light transform at the same distance goes into the reused airColor array for the
		// window lights.
		context.applyColorTransform(t, 1500, "light");
		lights.updateAirColorTransform(t);
	}
}
