/*
 * Builds a car in a sport or coupe variant. It caches both variant layers at staging and tints
 * them with color1 on every light update.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.street.WelriVex;

public class Mustang extends Car {
	
	public static final int SPORT = 0;
	public static final int COUPE = 1;
	
	/**
	 * The default of 1 is COUPE.
	 */
	public int style = 1;
	
	private DisplayObject mySportDob;
	private DisplayObject myCoupeDob;
	
	public Mustang(WelriVex welriVex) {
		super(welriVex, "MustangSymbol");
		
		setVectorIdentityWidth(167);
		addHeadlight(81, -25);
		
		setWheelRadius(13);
		
		color1 = RandomUtils.randomInt(CarColor.MUSTANG);
		
		this.tapSoundNames = new String[] { "sport_revv-01", "sport_revv-02" };
		this.honkSoundNames = new String[] { "honk-chrysler" };
		
	}
	
	@Override
	protected void doStageAddedBeforeLight() {
		// These cached layers are used by doUpdateLight, so staging has to run first.
		mySportDob = getContainer().getChildByNameOrNull("sport");
		myCoupeDob = getContainer().getChildByNameOrNull("coupe");
		mySportDob.setVisible(style == SPORT);
		myCoupeDob.setVisible(style == COUPE);
	}
	
	@Override
	protected void doUpdateLight () {
		super.doUpdateLight();
		// Both layers are tinted even though only one of them is visible.
		ColorUtils.setTint(v, color1);
		ColorUtils.multiply(v, light);
		mySportDob.setColorTransform(v);
		mySportDob.applyColorTransform();
		myCoupeDob.setColorTransform(v);
		myCoupeDob.applyColorTransform();
	}
	

}
