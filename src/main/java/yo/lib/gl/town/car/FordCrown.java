/*
 * Builds a town car sprite with an optional police variant. The constructor sets its size and one
 * headlight; doStageAddedBeforeLight picks the body colour or the police setup and attaches a
 * beacon; doUpdateLight retints the police parts and the beacon whenever lighting changes. The
 * police flag has to be set before the car is staged, because staging reads it, and doRemoved
 * disposes of the beacon created there.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.SpriteTree;
import rs.lib.mp.pixi.DisplayObject;

import app.random.RandomUtils;

import yo.lib.gl.effects.beaconLight.BeaconLight;
import yo.lib.gl.town.street.WelriVex;

public class FordCrown extends Car {

	/**
	 * Civilian body colours; one is picked at random when the car is staged without the police
	 * flag.
	 */
	public static final int[] COLORS = new int[] { 0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987 };
	//options
	public boolean police = false;

	public FordCrown (WelriVex welriVex) {
		super(welriVex, "FordCrownSymbol");
		
		setVectorIdentityWidth(194);
		addHeadlight(90, -26);
	}
	
	private void updatePoliceLogoDirection() {
		DisplayObject logo = getContainer().getChildByNameOrNull("policeLogo");
		logo.setVisible(police);
		if (!police) return;
		// Direction 2 keeps the logo's own orientation, and any other direction mirrors it
		// horizontally.
		logo.setScaleX(getDirection() == 2 ? 1 : -1);
	}
		
	@Override
	protected void doRemoved () {
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		super.doRemoved();
	}

	@Override
	protected void doStageAddedBeforeLight () {
		SpriteTree spriteTree = welriVex.getActorsSpriteTree();

		// With a landscape scale of 1 this gives 0.85, so the beacon ray is 127.5 long, the angle
		// delta is 17 and the beacon sits at (-7.65, -50.15).
		float scale = getLandscapeVectorScale()*0.85f;
		if (this.police) {
			this.color1 = 0xffffff;
			// Direction 1 gets the 0x70a6ff flasher and any other direction gets 0xff4e4a.
			this.myFlasherColor = getDirection() == 1 ? 0x70a6ff : 0xff4e4a;
		}
		else {
			color1 = RandomUtils.randomInt(COLORS);
		}
		this.honkSoundNames = CarSound.CUTE;
		updatePoliceLogoDirection();
		if (this.police) {
			TextureQuad lampTextureAtlasElement = (TextureQuad)spriteTree.buildByKey("BeaconLight_Lamp");
			TextureQuad rayTextureAtlasElement = (TextureQuad)spriteTree.buildByKey("BeaconLight_Ray");
			BeaconLight beaconLightMc = new BeaconLight(lampTextureAtlasElement, rayTextureAtlasElement);
			myBeaconLight = beaconLightMc;
			getContainer().addChild(beaconLightMc);
			beaconLightMc.name = "beaconLight_mc";
			beaconLightMc.setScaleX(2);
			beaconLightMc.setScaleY(2);
			beaconLightMc.setRayLength (scale*150);
			beaconLightMc.setAngleDelta(scale*20);
			beaconLightMc.setX(scale*-9);
			beaconLightMc.setY(scale*-59);
		}
	}

	@Override
	protected void doTapSound () {
		if (!police) {
			super.doTapSound();
			return;
		}
		// State 1 plays the radio clip and every other state plays the siren.
		if (getState() == 1) {
			honk("police_radio");
		}
		else {
			honk("police_siren");
		}
	}

	@Override
	protected void doUpdateLight () {
		getContainer().getChildByNameOrNull("flasher").setVisible(police);

		super.doUpdateLight();
		// Direction 1 selects the 0x70a6ff/0xa8d0fd pair and any other direction the
		// 0xff4e4a/0xfdaaa8 pair; isDark picks the first of each, so a dark scene with direction 1
		// gives 0x70a6ff.
		int flasherColor = this.isDark ? 0xff4e4a : 0xfdaaa8;
		if (getDirection() == 1) {
			flasherColor = this.isDark ? 0x70a6ff : 0xa8d0fd;
		}
		if (myBeaconLight != null) {
			myBeaconLight.setColorLight(flasherColor);
		}
		DisplayObject stripeMc = this.getContainer().getChildByNameOrNull("policeStripe");
		if (stripeMc != null) {
			stripeMc.setVisible(this.police);
			stripeMc.setColorTransform(light);
		}
		DisplayObject logoMc = getContainer().getChildByNameOrNull("policeLogo");
		if (logoMc != null) {
			logoMc.setVisible(this.police);
			logoMc.setColorTransform(light);
		}
		updateBeaconLight();
	}
	
	@Override
	public void setDirection (int value) {
		// Returning early on an unchanged direction skips both the base update and the logo
		// re-mirroring.
		if (getDirection() == value) return;
		super.setDirection(value);
		if (this.police) updatePoliceLogoDirection();
	}

}
