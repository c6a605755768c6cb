/*
 * Shows one inspector row with the translated "Moon Phase" label, the moon illumination as a whole
 * percent, and an arrow whose direction depends on whether the moon grows. doAttach builds the
 * container, text and arrow once, and update refreshes the text, arrow direction and tint from the
 * host's moment model on each call.
 */
package yo.lib.gl.ui.inspector.classic;

import layout.HorizontalLayout;

import app.font.TextField;
import app.i18n.Localization;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreGlView;

public class MoonPhaseLine extends TabletInspectorLine {
    private LayoutContainer myContainer;
    private ArrowControl myArrow;
    private TextField myTxt;
    /**
     * These angles are in degrees, and update converts them to radians before passing them to the
     * arrow.
     */
    public static float ANGLE_GROWING = -155;
    public static float ANGLE_SHRINKING = -25;

    /**
     * Tints the whole container, so the text and the arrow share the host's text color and alpha.
     */
    private void updateColor() {
        myContainer.setColorLight(myHost.getTextColor());
        myContainer.setAlpha(myHost.getTextAlpha());
    }

    public void doAttach() {
        // The views are built on the first attach only and are reused when the line is attached
        // again.
        if (myContainer != null) {
            return;
        }
        HorizontalLayout containerLayout = new HorizontalLayout();
        containerLayout.setVerticalAlign(2);
        myContainer = new LayoutContainer(containerLayout);
        myContainer.name = "moonPhase";

        TextField txt = new TextField(myHost.fontStyle);
        myTxt = txt;
        txt.align = 0;

        myContainer.addChild(myTxt);

        TextureQuad iconImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("arrow1");
        iconImage.setFiltering(2);
        myArrow = new ArrowControl(iconImage);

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
        String moonPhase = Localization.translate("Moon Phase");
        // An illumination of 0.456 gives round(45.6) = 46, so the text reads the translated label
        // plus " 46%".
        moonPhase = moonPhase + " " + Math.round(myHost.getMomentModel().astro.getSunMoonState().moonIllumination * 100.0) + "%";
        myTxt.setText(moonPhase);

        myArrow.setDirection((float) ((myHost.getMomentModel().astro.getSunMoonState().moonGrows ? ANGLE_GROWING : ANGLE_SHRINKING) * 3.141592653589793D / 180D));
        myContainer.invalidate();

        updateColor();
    }

}
