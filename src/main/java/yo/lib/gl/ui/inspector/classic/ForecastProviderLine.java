/*
 * Shows the forecast source as a transparent, left-aligned button whose label is built from the
 * forecast provider id. The button is set up once in the constructor, takes the host's small font
 * style on attach, and is relabeled and revalidated on each update.
 */
package yo.lib.gl.ui.inspector.classic;

import weather.WeatherFormatter;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

public class ForecastProviderLine extends TabletInspectorLine {
    private SkinButton myButton;

    public ForecastProviderLine() {
        // The scale is read from the stage singleton at construction, so the stage must exist when
        // the inspector creates this line by reflection.
        float uiScale = Stage.Companion.getInstance().getUiManager().scale;
        myButton = new SkinButton();
        ((DisplayObject) myButton).name = "yo-transparent-button";
        myButton.init();

        myButton.hovered = true;
        myButton.setAlignment(SkinButton.ALIGN_LEFT);
        myButton.setAlphaKey("alpha");
        myButton.setColorKey("color");
        myButton.setPaddingTop(uiScale);
        myButton.setPaddingBottom(uiScale);
        myButton.setPaddingLeft(uiScale);
        myButton.setPaddingRight(uiScale);

        myButton.setMinHeight(0);
        myButton.setMinWidth(0);
        // The minimum size is zero, but the touch area stays at least 50 scaled pixels tall.
        myButton.minTouchHeight = 50 * uiScale;
    }

    @Override
    public void doAttach() {
        myButton.fontStyle = myHost.smallFontStyle;
    }

    @Override
    public void doDetach() {

    }

    @Override
    public DisplayObject getView() {
        return myButton;
    }

    @Override
    public void update() {
        String providerId = myHost.getMomentModel().getLocation().updater.getForecast().getProvider();
        // A missing forecast provider id falls back to "default" before formatting.
        if(providerId == null) {
            providerId = "default";
        }
        String s = WeatherFormatter.formatForecastSource(providerId);
        myButton.getOrCreateLabel().setText(s);
        // Validating after the label change lets the button take the new text's size before
        // doLayout measures it.
        myButton.validate();
    }
}
