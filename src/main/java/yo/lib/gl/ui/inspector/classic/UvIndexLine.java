/*
 * Shows the translated "UV index" label with the whole-number index. The field is visible only
 * when weather is loaded and the index has a value.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextField;
import app.i18n.Localization;

import rs.lib.mp.pixi.DisplayObject;

import weather.CurrentWeather;

public class UvIndexLine extends TabletInspectorLine {
    private TextField myTxt;

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }
        this.myTxt = new TextField(this.myHost.fontStyle);
        this.myTxt.align = 0;
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myTxt;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        CurrentWeather weather = this.myHost.getMomentModel().weather;
        boolean isVisible = (weather.hasWeather) && (weather.ultraVioletIndex.hasValue());
        // Visibility is set before the text, so a hidden row keeps its last text.
        this.myTxt.setVisible(isVisible);
        if (isVisible) {
            // An index of 7 gives the translated label plus " 7".
            int index = weather.ultraVioletIndex.getValue();
            String txt = Localization.translate("UV index") + " " + index;
            this.myTxt.setText(txt);
        }
        updateColor();
    }

}
