/*
 * Builds a small car in one of three body variants. doStageAddedBeforeLight hides every variant
 * layer and then shows only the ones for the chosen style, so style must be set before staging.
 * doUpdateLight tints the lorry bed with color1 when that variant is visible.
 */
package yo.lib.gl.town.car;

import app.random.RandomUtils;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.town.street.WelriVex;

public class MorrisMinor extends Car {

	/**
	 * Style values: CLOSED is also used for any value other than OPEN or LORRY.
	 */
	public static final int CLOSED = 0;
	public static final int OPEN = 1;
	public static final int LORRY = 2;
	public int style = CLOSED;

	public MorrisMinor (WelriVex welriVex) {
		super(welriVex, "MorrisMinorSymbol");
		
		setVectorIdentityWidth(155);
		addHeadlight(71, -29);
		
		color1 = RandomUtils.randomInt(CarColor.POBEDA);
		this.honkSoundNames = new String[] { "honk-chrysler" };
	}
	
	@Override
	protected void doStageAddedBeforeLight () {
		((DisplayObjectContainer)getContainer().getChildByNameOrNull("colorLayer")).getChildByNameOrNull("open").setVisible(false);
		((DisplayObjectContainer)getContainer().getChildByNameOrNull("colorLayer")).getChildByNameOrNull("closed").setVisible(false);
		((DisplayObjectContainer)getContainer().getChildByNameOrNull("back")).getChildByNameOrNull("closed").setVisible(false);
		getContainer().getChildByNameOrNull("colorLorry").setVisible(false);
		// OPEN shows a single layer, while the closed look needs both the colour-layer and back
		// "closed" children.
		if (style == MorrisMinor.OPEN) {
			((DisplayObjectContainer)getContainer().getChildByNameOrNull("colorLayer")).getChildByNameOrNull("open").setVisible(true);
		}
		else if (style == MorrisMinor.LORRY) {
			getContainer().getChildByNameOrNull("colorLorry").setVisible(true);
		}
		else {
			((DisplayObjectContainer)getContainer().getChildByNameOrNull("colorLayer")).getChildByNameOrNull("closed").setVisible(true);
			((DisplayObjectContainer)getContainer().getChildByNameOrNull("back")).getChildByNameOrNull("closed").setVisible(true);
		}
	}
	
	@Override
	protected void doUpdateLight () {
		super.doUpdateLight();
		DisplayObject colorLorryMc = getContainer().getChildByNameOrNull("colorLorry");
		// The visibility check limits the color1 tint to the LORRY style.
		if (colorLorryMc != null && colorLorryMc.isVisible()) {
			ColorUtils.setColor(v, color1);
			ColorUtils.multiply(v, light);
			colorLorryMc.setColorTransform(v);
		}
	}

}
