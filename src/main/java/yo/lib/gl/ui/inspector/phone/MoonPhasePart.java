/*
 * Shows the moon's illumination as a percentage next to an arrow. The arrow points at one of two
 * fixed angles, depending on whether the moon is growing or shrinking. doAttach builds the
 * container, text and arrow once, and update and onSchemeChange use them afterwards.
 */
package yo.lib.gl.ui.inspector.phone;

import layout.LayoutAlgorithm;

import app.font.TextField;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.DisplayObject;

import app.i18n.Localization;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreGlView;

public class MoonPhasePart extends PhoneInspectorPart {

	private TextField myTxt;
	private ArrowControl myArrow;
	private LayoutContainer myContainer;

	/**
	 * Arrow angles in degrees; update converts the chosen one to radians.
	 */
	public static float ANGLE_GROWING = -155.f;
	public static float ANGLE_SHRINKING = -25.f;

	private void updateColor() {
		// Tints and fades the whole container, so the text and arrow change together.
		myContainer.setColorLight(myHost.getTextColor());
		myContainer.setAlpha(myHost.getTextAlpha());
	}

	public void doAttach() {
		if (myContainer != null) return;
		LayoutAlgorithm layoutAlgorithm = new LayoutAlgorithm();
		layoutAlgorithm.setVerticalAlign(2);
		myContainer = new LayoutContainer(layoutAlgorithm);
		myContainer.name = "moonPhase";

		myTxt = myHost.createSimpleTextField("[moonPhase]");
		myContainer.addChild(myTxt);
		TextureQuad tq = CoreGlView.getThreadInstance().uiAtlas.requireRegion("arrow1");
		tq.setFiltering(2);
		myArrow = new ArrowControl(tq);
		myContainer.addChild(myArrow);
	}

	public void doDetach() {

	}

	public DisplayObject getView() {
		return myContainer;
	}

	public void onSchemeChange() {
		updateColor();
	}

	public void update() {
		String headLabel = Localization.getString("Moon Phase");
		// The illumination fraction is scaled and rounded, so 0.456 shows as "46%".
		String text = headLabel + " " + Math.round(myHost.getMomentModel().astro.getSunMoonState().moonIllumination * 100.0) + "%";
		myTxt.setText(text);
		// A growing moon gives -155 degrees, about -2.705 radians; a shrinking moon gives -25
		// degrees, about -0.436 radians.
		myArrow.setDirection((float)((myHost.getMomentModel().astro.getSunMoonState().moonGrows ? ANGLE_GROWING : ANGLE_SHRINKING) * Math.PI / 180));
		// Relayout is needed because the text width may have changed.
		myContainer.invalidate();
		updateColor();
	}

}
