/*
 * Builds the window lights for a landscape part set at parallax distance 1000 and keeps their tint
 * in step with the scene. doAttach creates the BuildingLights, fills its window sheet from four
 * grid sections in vector-scaled coordinates, completes the sheet and runs update. update passes
 * the moment and location info to the lights before recoloring the building, its optional snow
 * layer and the lights. Context changes rerun the full update or only the light pass, and doDetach
 * removes and disposes the lights.
 */
package app.building.windows;

import app.landscape4.LandscapeDelta;
import app.location.LocationInfo;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class OzerkiBuilding extends LandscapePart {
	/**
	 * Null before doAttach and after doDetach; update, updateLight and doPlay all dereference it.
	 */
	private BuildingLights lights;
	private BuildingWindowSheet windowSheet;

	public OzerkiBuilding() {
		super("ozerki_mc");
		setParallaxDistance(1000);
	}

	/**
	 * 12 rows of 2 rooms with two windows each, from x = 308.9 scaled: 24 rooms and 48 windows.
	 * Each room draws one random color shared by both its windows and bumps the room counter once.
	 */
	private void addSectionWindows1() {
		float scale = getVectorScale();
		float styleTop = 90 * scale;
		float styleWidth = 45 / 10f * scale;
		float styleHeight = 25 / 10f * scale;
		float styleSpaceBig = 24 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		// At scale 1 the row pitch is 2.5 + 2.4 = 4.9, so the last row starts at 90 + 11 × 4.9 =
		// 143.9.
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 3089 / 10f * scale;

		float y = styleTop;
		for (int i = 0; i < 12; i++) {
			float x = x0;
			for (int j = 0; j < 2; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth),
						(float) Math.ceil(styleHeight));
				// The room step at scale 1 is (4.5 + 1) × 2 = 11, and x is reset for each row.
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 8 rows of 3 rooms with two windows each, from x = 453.95 scaled: 24 rooms and 48 windows.
	 */
	private void addSectionWindows2() {
		float scale = getVectorScale();
		float styleTop = 90.5f * scale;
		float styleWidth = 45 / 10f * scale;
		float styleHeight = 27 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 453.95f * scale;

		float y = styleTop;
		for (int i = 0; i < 8; i++) {
			float x = x0;
			for (int j = 0; j < 3; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth),
						(float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 19 rows of 3 rooms, with the third getting only its left window: 57 rooms and 95 windows.
	 */
	private void addSectionWindows3() {
		float scale = getVectorScale();
		float styleTop = 36.6f * scale;
		float styleWidth = 45 / 10f * scale;
		float styleHeight = 27 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 496f * scale;

		float y = styleTop;
		for (int i = 0; i < 19; i++) {
			float x = x0;
			for (int j = 0; j < 3; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				if (j != 2) {
					windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth),
							(float) Math.ceil(styleHeight));
				}
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 10 rows of 6 rooms, with the sixth getting one window: 60 rooms and 110 windows.
	 */
	private void addSectionWindows4() {
		float scale = getVectorScale();
		float styleTop = 116.6f * scale;
		float styleWidth = 45 / 10f * scale;
		float styleHeight = 27 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 767.3f * scale;

		float y = styleTop;
		for (int i = 0; i < 10; i++) {
			float x = x0;
			for (int j = 0; j < 6; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				if (j != 5) {
					windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth),
							(float) Math.ceil(styleHeight));
				}
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	private void update() {
		lights.setMoment(context.getMoment());
		LocationInfo locationInfo = context.getEnvironmentModel().getCurrentInfo();
		lights.setLocationInfo(locationInfo);
		updateLight();
	}

	/**
	 * body_mc, when present, takes the building tint in place of the whole container, and only
	 * then is snow_mc looked up and tinted. The stage's float array then goes through the
	 * context's light transform at distance 1000 before being handed to the lights.
	 */
	private void updateLight() {
		DisplayObjectContainer portalMc = getContainer();
		DisplayObject rootMc = portalMc;
		DisplayObject buildingMc = portalMc.getChildByNameOrNull("body_mc");
		if (buildingMc != null) {
			rootMc = buildingMc;
			DisplayObject snowMc = portalMc.getChildByNameOrNull("snow_mc");
			if (snowMc != null) {
				setDistanceColorTransform(snowMc, 1000, "snow");
			}
		}
		setDistanceColorTransform(rootMc, 1000);

		float[] colorTransform = Stage.Companion.getInstance().getV();
		context.applyColorTransform(colorTransform, 1000, "light");
		lights.updateAirColorTransform(colorTransform);
	}

	@Override
	protected void doAttach() {
		lights = new BuildingLights(302);
		windowSheet = lights.windowSheet;
		lights.name = "Ozerki";
		getContainer().addChild(lights);

		// Sections are added in numeric order, and complete() and update() follow only after all
		// four.
		addSectionWindows1();
		addSectionWindows2();
		addSectionWindows3();
		addSectionWindows4();

		windowSheet.complete();
		windowSheet.name = lights.name;
		update();
	}

	@Override
	protected void doDetach() {
		getContainer().removeChild(lights);
		lights.dispose();
		lights = null;
		windowSheet = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// A full delta refreshes moment, location and light. A light-only delta reruns just
		// updateLight, and other deltas are ignored.
		if (delta.all) {
			update();
		} else if (delta.lightChanged) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean newValue) {
		lights.setPlay(newValue);
	}

}
