/*
 * Shows the translated "Pressure" row with the formatted pressure and an arrow that tilts by how
 * fast pressure changes. update reads the host's current weather and hides the whole row when
 * weather is missing or its error is one the weather UI skips. For any other error it shows error
 * text without the arrow; otherwise it sets the text, arrow angle and arrow color from the
 * pressure trend. The arrow color and alpha are kept in fields so that updateColor can apply them
 * after the host's text color.
 */
package yo.lib.gl.ui.inspector.classic;

import layout.HorizontalLayout;

import app.config2.Log2;

import app.precipitation.PressureTrend;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import app.font.TextField;
import app.i18n.Localization;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.gl.ui.weather.WeatherUi;
import yo.lib.mp.gl.core.CoreGlView;

public class PressureLine extends TabletInspectorLine {
    private LayoutContainer myContainer;
    private ArrowControl myArrow;
    private TextField myTxt;
    /**
     * These are thresholds on the absolute trend. Above RISING the arrow tilts by ANGLE_RISING,
     * and above RISING_RAPIDLY it tilts by ANGLE_RISING_RAPIDLY, both in degrees.
     */
    private static float RISING = 0.23333333F;
    private static float RISING_RAPIDLY = 0.6666667F;
    private static float ANGLE_RISING = 25.0F;
    private static float ANGLE_RISING_RAPIDLY = 70.0F;
    private int myArrowColor = 16777215;
    private float myArrowAlpha = 1.0F;

    /**
     * Returns an angle in degrees, tilted away from -90 by the size of the trend, with the tilt
     * negated for a positive trend. A trend of 0.5 gives 25, negated to -25, so the result is
     * -115. A trend of -1 gives 70, so the result is -20. A trend of 0.1 gives -90.
     */
    public static float findArrowAngle(float pressureTrend) {
        if (Float.isNaN(pressureTrend)) {
            Log2.error("PressureArrow, trend is Float.NaN, trend=" + pressureTrend);
            return Float.NaN;
        }
        float absTrend = Math.abs(pressureTrend);

        float angle = 0.0F;
        if (absTrend > RISING_RAPIDLY) {
            angle = ANGLE_RISING_RAPIDLY;
        } else if (absTrend > RISING) {
            angle = ANGLE_RISING;
        }
        if (pressureTrend > 0.0F) {
            angle = -angle;
        }

        return angle - 90.0F;
    }

    /**
     * Returns -1 when no special color applies, and update then keeps the host text color.
     */
    private int findArrowColor(float pressureTrend) {
        pressureTrend = Math.abs(pressureTrend);
        if (pressureTrend > RISING_RAPIDLY) {
            return 16535634;
        }
        return -1;
    }

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
        this.myArrow.getImage().setColor(this.myArrowColor);
        // The arrow alpha is multiplied by the host alpha, so 0.7 with a host alpha of 0.5 draws
        // at 0.35.
        this.myArrow.getImage().setAlpha(this.myArrowAlpha * this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myContainer != null) {
            return;
        }
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        HorizontalLayout containerLayout = new HorizontalLayout();
        containerLayout.setGap(7.5F * scale);
        this.myContainer = new LayoutContainer(containerLayout);

        TextField txt = new TextField(this.myHost.fontStyle);
        this.myTxt = txt;
        txt.align = 0;
        this.myTxt.setWidth(200.0F * scale);

        this.myContainer.addChild(this.myTxt);

        TextureQuad iconImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("arrow1");
        iconImage.setFiltering(2);
        this.myArrow = new ArrowControl(iconImage);
        // This is the starting direction, used until update sets one from the trend.
        this.myArrow.setDirection((float) (0.523598775598299D));

        this.myContainer.addChild(this.myArrow);
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myContainer;
    }

    public void onSchemeChange() {
        // Runs a full update rather than only updateColor, because the arrow color and alpha
        // fields are rebuilt from the host text color there.
        update();
    }

    public void update() {
        WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();

        CurrentWeather weather = myHost.getMomentModel().weather;
        PressureTrend pressure = weather.pressure;

        String name = Localization.translate("Pressure");
        String text = null;
        boolean isLoaded = weather.hasWeather;
        String error = null;
        myArrowColor = this.myHost.getTextColor();
        myArrowAlpha = this.myHost.getTextAlpha();
        boolean showArrow = isLoaded;
        if (isLoaded) {
            error = pressure.getError();
            if (error != null) {
                // A skipped error hides the row entirely through isLoaded, while any other error
                // is shown as text.
                if (weatherUi.skip(error)) {
                    isLoaded = false;
                } else {
                    text = weatherUi.formatErrorText(name, error);
                }
                showArrow = false;
            }
        }

        this.myContainer.setVisible(isLoaded);
        // When the row is hidden, the text and the arrow keep their previous state.
        if (!isLoaded) return;
        if (error == null) {
            text = name + " " + WeatherFormatter.formatPressure(weather);
            myArrowAlpha = 1.0F;

            float pressureTrend = pressure.getTrend();
            if (!Float.isNaN(pressureTrend)) {
                int arrowColor = findArrowColor(pressureTrend);
                if (arrowColor != -1) {
                    myArrowColor = arrowColor;
                    // A rapid change overrides the arrow tint and lowers its alpha to 0.7.
                    myArrowAlpha = 0.7F;
                }
                myArrow.setDirection((float) Math.toRadians(findArrowAngle(pressureTrend)));
            }
            else {
                // A NaN trend hides the arrow but keeps the pressure text.
                showArrow = false;
            }
        }

        this.myTxt.setText(text);
        this.myContainer.invalidate();
        this.myArrow.setVisible(showArrow);
        updateColor();
    }
}
