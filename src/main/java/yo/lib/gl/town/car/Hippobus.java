/*
 * Builds a bus sprite whose two body colours are chosen at construction. When the hippie flag is
 * set before staging, it scatters randomly chosen and tinted decoration symbols over fixed plates.
 * The decorations are kept in a list so that doUpdateLight can apply the scene light to each of
 * them. Tapping a hippie bus plays its own numbered sound instead of the default.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import app.math.HexUtil;

import java.util.ArrayList;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.street.WelriVex;

public class Hippobus extends Car {

	private static final int BIEGE = 0xe4d9c8;
	/**
	 * These indices follow the order of DECORATION_SYMBOLS and DECORATION_PROBABILITIES.
	 */
	private static final int FLOWER_INDEX = 0;
	private static final int PACIFIC_INDEX = 1;
	private static final int HEART_INDEX = 2;
	
	private static final int[] DOUBLE_COLORS = new int [] { 0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2 };
	private static final int[] BODY_ONLY_COLORS = new int[] { 0x5ae3fc, 0x6991be, 0x98cce7, 0xfc8482, 0xe95c5c, 0x95cd69, 0xf5ce92 };
	private static final int[] PRIMARY_HIPPIE_FLOWER_COLORS = new int[] { 0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xfcc825, 0xf0c3c3, 0xfce025 };
	private static final int[] HIPPIE_FLOWER_COLORS = new int[] { 0xc0bfdf, 0xfff9c6, 0xfcc825, 0xa0dbee, 0xf0c3c3, 0xffe92c, 0xceeae7, 0xffffff, 0xffffff };
	/**
	 * Plate positions are in unscaled vector units, together with the symbol scale to use at each
	 * plate.
	 */
	private static final HippoDecorationPlate[] DECORATION_PLATES = new HippoDecorationPlate[] {
		new HippoDecorationPlate(-44, -37, 0.75f),
		new HippoDecorationPlate(-12, -35, 1f),
		new HippoDecorationPlate(19, -34, 0.65f),
		new HippoDecorationPlate(48, -41, 0.65f),
		new HippoDecorationPlate(72, -31, 0.57f),
	};
	private static final String[] DECORATION_SYMBOLS = new String[] { "HippoFlower", "HippoPacific", "HippoHeart" };
	private static final float[] DECORATION_PROBABILITIES = new float[] { 1, 0.1f, 0.1f };

	private ArrayList<DisplayObject> myDecorations;
	
	//options
	public boolean hippie = false;

	public Hippobus (WelriVex welriVex) {
		super(welriVex, "HippobusSymbol");
		
		setVectorIdentityWidth(183);
		addHeadlight(87, -33);
		// Eight times in ten the body is BIEGE with a second colour from BODY_ONLY_COLORS;
		// otherwise both colours share one value from DOUBLE_COLORS.
		if (Math.random() < 0.8) {
			color1 = BIEGE;
			color2 = RandomUtils.randomInt(BODY_ONLY_COLORS);
		}
		else {
			color2 = color1 = RandomUtils.randomInt(DOUBLE_COLORS);
		}
		this.honkSoundNames = CarSound.CUTE;
	}
	
	@Override
	protected void doStageAddedBeforeLight() {
		if (!this.hippie) return;
		float scale = getLandscapeVectorScale()*0.85f;
		myDecorations = new ArrayList<DisplayObject>();
		int n = DECORATION_PLATES.length;
		for (int i = 0; i < n; i++) {
			// The last plate is skipped one time in five, so a hippie bus shows four or five
			// decorations.
			if (i == 4 && Math.random() < 0.2) {
				continue;
			}
			HippoDecorationPlate plate = DECORATION_PLATES[i];
			// The relative weights 1 : 0.1 : 0.1 strongly favour the flower symbol over the other
			// two.
			int index = RandomUtils.weightedIndex(DECORATION_PROBABILITIES);
			String symbolName = DECORATION_SYMBOLS[index];
			DisplayObject dob = welriVex.getActorsSpriteTree().buildByKey(symbolName);
			// Plate positions are multiplied by the landscape-derived scale but plate sizes are
			// not: plate (-12, -35) at landscape scale 1 lands at (-10.2, -29.75) with symbol
			// scale 1.
			dob.setX(plate.x*scale);
			dob.setY(plate.y*scale);
			dob.setScaleX(plate.scale);
			dob.setScaleY(plate.scale);
			
			if (index == PACIFIC_INDEX) {
				// Rotated by up to π/3 radians, that is 60 degrees, either way.
				dob.setRotation(RandomUtils.randomFloatBetween(-(float)Math.PI/3, (float)Math.PI/3));
			}
			else if (index == HEART_INDEX) {
				dob.setRotation(RandomUtils.randomFloatBetween(-(float)Math.PI/3, (float)Math.PI/3));
			}
			else {
				int[] colors = HIPPIE_FLOWER_COLORS;
				// A flower symbol is cast to a container and must have children named color1,
				// color2 and color3.
				DisplayObjectContainer cont = (DisplayObjectContainer)dob;
				cont.getChildByNameOrNull("color1").setColorLight(RandomUtils.randomInt(PRIMARY_HIPPIE_FLOWER_COLORS));
				cont.getChildByNameOrNull("color2").setColorLight(RandomUtils.randomInt(colors));
				// Half the time the third layer is white instead of a random colour.
				cont.getChildByNameOrNull("color3").setColorLight(Math.random() < 0.5 ? RandomUtils.randomInt(colors) : 0xffffff);
				// Flowers may take any angle, from 0 up to 2π radians.
				dob.setRotation((float)(Math.random()*360*Math.PI/180));
			}
			myDecorations.add(dob);
			addChild(dob);
		}
	}
	
	@Override
	protected void doTapSound () {
		if (this.hippie) {
			// The number from randomIntBetween(1, 4) is passed through padTwoDigits and appended
			// to "hippi-".
			startSound("hippi-" + HexUtil.padTwoDigits(RandomUtils.randomIntBetween(1, 4)), 1);
		}
		else {
			super.doTapSound();
		}
	}
	
	@Override
	protected void doUpdateLight () {
		super.doUpdateLight();
		// The list exists only after a hippie bus has been staged, so non-hippie buses skip this
		// loop.
		if (myDecorations != null) {
			int n = myDecorations.size();
			for (int i = 0; i < n; i++) {
				myDecorations.get(i).setColorTransform(light);
			}
		}
		
	}

	
}
