/*
 * Configures a bus with a random body colour and a slow speed range; its upper deck child is shown
 * or hidden once, as the car joins the stage, from doubleDecker.
 */
package yo.lib.gl.town.car;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.town.street.WelriVex;

/**
 * A city bus; a double-decker when doubleDecker is set before it joins the stage.
 */
public class Bus extends Car {
	private static final int[] COLORS = new int[]{0xe95c5c, 0xf5ce92, 0x6991be, 0x95cd69};
	public boolean doubleDecker = false;

	public Bus(WelriVex welriVex) {
		super(welriVex, "BusSymbol");
		setVectorIdentityWidth(260);
		setWheelRadius(14);
		addHeadlight(128, -30);
		// Math.random() is below 1, so the index runs from 0 to 3 and never leaves COLORS.
		color1 = COLORS[(int) (Math.random() * COLORS.length)];
		honkSoundNames = new String[]{"honk-bus"};
		getSpeedRange().setRange(0.12f, 0.18f);
	}

	@Override
	protected void doStageAddedBeforeLight() {
		DisplayObject upper = getContainer().getChildByNameOrNull("upperDeck");
		if (upper != null) upper.setVisible(doubleDecker);
	}
}
