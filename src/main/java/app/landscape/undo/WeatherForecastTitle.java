package app.landscape.undo;

import events.FontStyle;

import app.i18n.Localization;

import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiSkinContainer;

import app.host2.WidgetFonts;

/**
 * Wraps a non-interactive button labelled with the translated "Weather forecast" text in the
 * stage's medium font.
 */
public class WeatherForecastTitle extends UiSkinContainer {

    public WeatherForecastTitle() {
        super(createContent());
    }

    private static SkinButton createContent() {
        return new SkinButton();
    }

    @Override
    protected void doAdded() {
        WidgetFonts uiFonts = getStage().getUiManager().getFontStyles();
        FontStyle fontStyle = uiFonts.getMediumFontStyle();

        SkinButton button = (SkinButton) getContent();

        // Styled in doAdded because the font styles come from the stage.
        button.fontStyle = fontStyle;
        button.getOrCreateLabel().setText(Localization.translate("Weather forecast"));
        button.setInteractive(false);
        button.apply();
    }
}
