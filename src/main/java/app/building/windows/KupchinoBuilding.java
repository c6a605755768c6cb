/*
 * Builds the night-time window lights for a landscape part and keeps their tint in step with the
 * scene. On attach, doAttach creates a BuildingLights, takes its window sheet and fills it through
 * twelve section methods. Each section lays out a grid of rooms in vector-scaled coordinates,
 * after which doAttach completes the sheet and runs update. update feeds the current moment and
 * location info to the lights, then recolors the building, its optional snow layer and the lights
 * for a distance of 1500. Context changes rerun either the full update or only the light pass, and
 * doDetach removes and disposes the lights.
 */
package app.building.windows;

import app.landscape4.LandscapeDelta;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Stage;

import yo.lib.gl.effects.building.lights.BlFactory;
import yo.lib.gl.effects.building.lights.BuildingLights;
import yo.lib.gl.effects.building.lights.BuildingWindowSheet;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class KupchinoBuilding extends LandscapePart {
	/**
	 * Null before doAttach and after doDetach; update, updateLight and doPlay all dereference it.
	 */
	private BuildingLights lights;
	/**
	 * Alias of lights.windowSheet, taken in doAttach so the section methods can add windows to it
	 * directly.
	 */
	private BuildingWindowSheet windowSheet;

	public KupchinoBuilding() {
		super("kupchino_mc");
		// updateLight repeats this 1500 for its distance color transforms.
		setParallaxDistance(1500);
	}

	/**
	 * Lays out 21 rows of 3 rooms. Each room draws one random color shared by up to two windows,
	 * and the last room of a row gets only its left window, giving 63 rooms and 105 windows. Sizes
	 * here are passed unrounded, unlike most other sections.
	 */
	private void addSectionWindows1() {
		float scale = getVectorScale();
		float styleTop = 35.899998f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 20 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		// Row pitch is window height plus the big gap: at scale 1 that is 2 + 2.1 = 4.1, so row 20
		// starts at about 35.9 + 20 × 4.1 = 117.9.
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float y = styleTop;
		for (int i = 0; i < 21; i++) {
			// x is reset inside the row loop, so every row starts at the same left edge of 308.9
			// scaled.
			float x = 3089 / 10f * scale;
			for (int j = 0; j < 3; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				// The room counter goes up once per room, not per window, so a pair of windows
				// counts as one room.
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, styleWidth, styleHeight);
				if (j != 2) {
					windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, styleWidth, styleHeight);
				}
				// Advances by two window widths plus two small gaps: at scale 1, (3.5 + 1) × 2 = 9
				// per room. The second window of a room sits 4.5 to the right of its first.
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 16 rows of 9 rooms from x = 1058.95 scaled; the ninth room has one window, so 144 rooms and
	 * 272 windows. Sizes are rounded up with Math.ceil, so at scale 1 a 1.5-high window is drawn 2
	 * high while the row pitch still uses 1.5.
	 */
	private void addSectionWindows2() {
		float scale = getVectorScale();
		float styleTop = 1520 / 10f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 1058.95f * scale;

		float y = styleTop;
		for (int i = 0; i < 16; i++) {
			float x = x0;
			for (int j = 0; j < 9; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				if (j != 8) {
					windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth),
							(float) Math.ceil(styleHeight));
				}
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 35 rows, each made of five full-width rooms followed by five narrow rooms, all with two
	 * windows, giving 350 rooms and 700 windows.
	 */
	private void addSectionWindows3() {
		float scale = getVectorScale();
		float styleTop = 24.55f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		// Narrow windows and their gap are two fifths of the normal ones: at scale 1 the width is
		// 1.4 and the gap 0.4, so the narrow step per room is (1.4 + 0.4) × 2 = 3.6.
		float styleWidthSmall = (2 * styleWidth / 5f);
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceSmall2 = (2 * styleSpaceSmall / 5f);
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 1003f * scale;

		float y = styleTop;
		for (int i = 0; i < 35; i++) {
			float x = x0;
			for (float j = 0; j < 5; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			// One extra small gap separates the two groups: at scale 1 the narrow rooms begin at
			// 1003 + 5 × 9 + 1 = 1049.
			x += styleSpaceSmall;
			// narrower windows continue the same row
			float x3 = x;
			for (float j = 0; j < 5; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x3, y, (float) Math.ceil(styleWidthSmall), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x3 + styleWidthSmall + styleSpaceSmall2, y, (float) Math.ceil(styleWidthSmall),
						(float) Math.ceil(styleHeight));

				x3 += (styleWidthSmall + styleSpaceSmall2) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 15 rows of 4 rooms with two windows each, from x = 1136.95 scaled: 60 rooms and 120 windows.
	 */
	private void addSectionWindows4() {
		float scale = getVectorScale();
		float styleTop = 1600 / 10f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 1136.95f * scale;

		float y = styleTop;
		for (int i = 0; i < 15; i++) {
			float x = x0;
			for (int j = 0; j < 4; j++) {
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
	 * 22 rows of 6 rooms from x = 1190.8 scaled, with the sixth room getting one window: 132 rooms
	 * and 242 windows.
	 */
	private void addSectionWindows5() {
		float scale = getVectorScale();
		float styleTop = 138.4f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 11908 / 10f * scale;

		float y = styleTop;
		for (int i = 0; i < 22; i++) {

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

	/**
	 * 21 rows of 3 rooms with two windows each, from x = 1245.15 scaled: 63 rooms and 126 windows.
	 */
	private void addSectionWindows6() {
		float scale = getVectorScale();
		float styleTop = 149.7f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = (1245.15f) * scale;

		float y = styleTop;
		for (int i = 0; i < 21; i++) {
			float x = x0;
			for (int j = 0; j < 3; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 12 rows of 3 rooms from x = 458.05 scaled, with the third room getting one window: 36 rooms
	 * and 60 windows.
	 */
	private void addSectionWindows7() {
		float scale = getVectorScale();
		float styleTop = 76.65f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 458.05f * scale;

		float y = styleTop;
		for (int i = 0; i < 12; i++) {
			float x = x0;
			for (int j = 0; j < 3; j++) {
				windowSheet.currentRoomCount++;
				int color = BlFactory.randomiseDistantWindowColor();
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
	 * 5 rows of 6 rooms with two windows each: 30 rooms and 60 windows. Widths are left unrounded
	 * while heights are rounded up.
	 */
	private void addSectionWindows8() {
		float scale = getVectorScale();
		float styleTop = 131.85f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 774.1f * scale;

		float y = styleTop;
		for (int i = 0; i < 5; i++) {
			float x = x0;
			for (int j = 0; j < 6; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, styleWidth, (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, styleWidth, (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 18 rows of 2 rooms, the second with one window: 36 rooms and 54 windows. Width is unrounded
	 * and height rounded up.
	 */
	private void addSectionWindows9() {
		float scale = getVectorScale();
		float styleTop = 123.5f * scale;
		float styleWidth = 35 / 10f * scale;
		float styleHeight = 15 / 10f * scale;
		float styleSpaceBig = 21 / 10f * scale;
		float styleSpaceSmall = 10 / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 951.4f * scale;

		float y = styleTop;
		for (int i = 0; i < 18; i++) {
			float x = x0;
			for (int j = 0; j < 2; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, styleWidth, (float) Math.ceil(styleHeight));
				if (j != 1) {
					windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, styleWidth, (float) Math.ceil(styleHeight));
				}
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * A single column of 21 rows with one two-window room each: 21 rooms and 42 windows.
	 */
	private void addSectionWindows10() {
		float scale = getVectorScale();
		float styleTop = 114.55f * scale;
		float styleWidth = 35f / 10f * scale;
		float styleHeight = 15f / 10f * scale;
		float styleSpaceBig = 21f / 10f * scale;
		float styleSpaceSmall = 10f / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 965.6f * scale;

		float y = styleTop;
		for (int i = 0; i < 21; i++) {
			float x = x0;
			for (int j = 0; j < 1; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 10 rows of 3 rooms with two windows each, starting at the same top as section 10: 30 rooms
	 * and 60 windows.
	 */
	private void addSectionWindows11() {
		float scale = getVectorScale();
		float styleTop = 114.55f * scale;
		float styleWidth = 35f / 10f * scale;
		float styleHeight = 15f / 10f * scale;
		float styleSpaceBig = 21f / 10f * scale;
		float styleSpaceSmall = 10f / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 975.9f * scale;

		float y = styleTop;
		for (int i = 0; i < 10; i++) {
			float x = x0;
			for (int j = 0; j < 3; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * 16 rows of 9 rooms with two windows each, from x = 975.8 scaled: 144 rooms and 288 windows.
	 */
	private void addSectionWindows12() {
		float scale = getVectorScale();
		float styleTop = 152f * scale;
		float styleWidth = 35f / 10f * scale;
		float styleHeight = 15f / 10f * scale;
		float styleSpaceBig = 21f / 10f * scale;
		float styleSpaceSmall = 10f / 10f * scale;
		float styleSpaceRow = styleHeight + styleSpaceBig;

		float x0 = 975.8f * scale;

		float y = styleTop;
		for (int i = 0; i < 16; i++) {
			float x = x0;
			for (int j = 0; j < 9; j++) {
				int color = BlFactory.randomiseDistantWindowColor();
				windowSheet.currentRoomCount++;
				windowSheet.addWindow(color, x, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				windowSheet.addWindow(color, x + styleWidth + styleSpaceSmall, y, (float) Math.ceil(styleWidth), (float) Math.ceil(styleHeight));
				x += (styleWidth + styleSpaceSmall) * 2f;
			}
			y += styleSpaceRow;
		}
	}

	/**
	 * Full refresh that pushes the context's moment and current location info into the lights,
	 * then reruns the color pass.
	 */
	private void update() {
		lights.setMoment(context.getMoment());
		lights.setLocationInfo(context.getEnvironmentModel().getCurrentInfo());
		updateLight();
	}

	private void updateLight() {
		DisplayObjectContainer portalMc = getContainer();
		DisplayObject rootMc = portalMc;
		// With a body_mc child, only that child gets the building tint, and a snow_mc sibling, if
		// present, gets the snow variant. Without body_mc the whole container is tinted and snow
		// is not looked up.
		DisplayObject buildingMc = portalMc.getChildByNameOrNull("body_mc");
		if (buildingMc != null) {
			rootMc = buildingMc;
			DisplayObject snowMc = portalMc.getChildByNameOrNull("snow_mc");
			if (snowMc != null) {
				setDistanceColorTransform(snowMc, 1500, "snow");
			}
		}
		setDistanceColorTransform(rootMc, 1500);

		// The stage's float array is passed through context.applyColorTransform with distance 1500
		// and the light key. The same array is then handed to the lights as their air color
		// transform.
		float[] colorTransform = Stage.Companion.getInstance().getV();
		context.applyColorTransform(colorTransform, 1500, "light");
		lights.updateAirColorTransform(colorTransform);
	}

	@Override
	protected void doAttach() {
		lights = new BuildingLights(2154);
		lights.name = "Kupchino";
		getContainer().addChild(lights);
		windowSheet = lights.windowSheet;
		windowSheet.name = lights.name;

		// Sections are called in a fixed order that differs from their numbering, so windows enter
		// the sheet in this order. complete() runs only after the last section, and update() only
		// after complete().
		addSectionWindows1();

		addSectionWindows7();
		addSectionWindows8();
		addSectionWindows9();

		addSectionWindows10();
		addSectionWindows11();
		addSectionWindows12();

		addSectionWindows2();

		addSectionWindows3();
		addSectionWindows4();
		addSectionWindows5();
		addSectionWindows6();

		windowSheet.complete();
		update();
	}

	@Override
	protected void doDetach() {
		// Removes the lights from the display tree before disposing them, then drops both
		// references so the next doAttach builds a fresh set.
		getContainer().removeChild(lights);
		lights.dispose();
		lights = null;
		windowSheet = null;
	}

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// A full delta reruns moment, location and light. A light-only change goes straight to
		// updateLight, and any other delta changes nothing here.
		if (delta.all) {
			update();
		} else if (delta.lightChanged) {
			updateLight();
		}
	}

	@Override
	protected void doPlay(boolean newValue) {
		// Dereferences lights, which exists only between doAttach and doDetach.
		lights.setPlay(newValue);
	}

}
