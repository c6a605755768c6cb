/*
 * Shows pressure as text with an arrow beneath it whose tilt and color follow the pressure trend.
 * findArrowAngle maps the trend to degrees, update converts them to radians for the arrow and
 * picks the arrow's color and alpha, and updateColor applies these over the host's text color and
 * alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import app.i18n.Localization;

import app.font.TextField;

import app.precipitation.PressureTrend;

import app.moment.MomentModel;

import app.config2.Log2;

import layout.LayoutAlgorithm;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreGlView;

public class PressurePart extends PhoneInspectorPart {
    /**
     * Thresholds on the absolute trend for the 25 and 70 degree arrow tilts.
     */
    public static float RISING = 0.23333333f;
    public static float RISING_RAPIDLY = 0.6666667f;
    public static float ANGLE_RISING = 25f;
    public static float ANGLE_RISING_RAPIDLY = 70f;
    private LayoutContainer myContainer;
    private TextField myTxt;
    private ArrowControl myArrow;
    private int myArrowColor = 0xffffff; // white
    private float myArrowAlpha = 1;

    /**
     * Returns degrees. An absolute trend above RISING_RAPIDLY tilts 70, above RISING tilts 25,
     * otherwise 0. A positive trend negates the tilt, then 90 is subtracted. Trend 0.5 gives -25 -
     * 90 = -115; trend -1 gives 70 - 90 = -20; trend 0 gives -90. NaN is logged and returned
     * unchanged.
     */
    public static float findArrowAngle(float trend) {
        if (Float.isNaN(trend)) {
            Log2.warn("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        }
        else {
            float mt = Math.abs(trend);
            float a;
            if (mt > RISING_RAPIDLY) {
                a = ANGLE_RISING_RAPIDLY;
            }
            else {
                if (mt > RISING) {
                    a = ANGLE_RISING;
                }
                else {
                    a = 0;
                }
            }
            if (trend > 0) {
                a = -a;
            }
            a -= 90;
            return a;
        }
    }

    @Override
    public void doAttach() {
        // Repeat attaches reuse the view built the first time.
        if (myContainer != null) {
            return;
        }
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        LayoutAlgorithm containerLayout = new LayoutAlgorithm();
        containerLayout.setOrientation(LayoutAlgorithm.VERTICAL);
        myContainer = new LayoutContainer(containerLayout);
        this.myContainer.name = "pressure";
        CoreGlView glView = CoreGlView.getThreadInstance();
        TextureQuad arrowImage = glView.uiAtlas.requireRegion("arrow1");
        arrowImage.setFiltering(2);
        this.myTxt = myHost.createSimpleTextField("[pressure]");
        this.myContainer.addChild(this.myTxt);
        this.myArrow = new ArrowControl(arrowImage);
        this.myArrow.setPivotX(-2.5f * scale);
        this.myArrow.setPivotY(-2.5f * scale);
        this.myContainer.addChild(this.myArrow);
    }

    @Override
    public void doDetach() {
    }

    @Override
    public DisplayObject getView() {
        return this.myContainer;
    }

    @Override
    public void update() {
        MomentModel m = myHost.getMomentModel();
        CurrentWeather weather = m.weather;
        PressureTrend pressure = weather.pressure;
        String text = Localization.translate("Pressure") + " ";

        // Arrow color and alpha start from the host text. A known reading resets arrow alpha to 1,
        // and a rapid trend switches to a fixed color at 0.7 alpha.
        myArrowColor = myHost.getTextColor();
        myArrowAlpha = myHost.getTextAlpha();
        boolean arrowVisible = false;
        // A pressure error or missing weather shows "?" and hides the arrow.
        if ((pressure.getError() != null) || (!weather.hasWeather)) {
            text += "?";
        }
        else {
            text += WeatherFormatter.formatPressure(weather);
            myArrowAlpha = 1;
            if (!Float.isNaN(pressure.getTrend())) {
                float trend = pressure.getTrend();
                float mt = Math.abs(trend);
                if (mt > RISING_RAPIDLY) {
                    myArrowColor = 0xfc5052;
                    myArrowAlpha = 0.7f;
                }
                this.myArrow.setDirection((float) (findArrowAngle(trend) * Math.PI / 180));
                arrowVisible = true;
            }
        }

        this.myTxt.setText(text);
        this.myArrow.setVisible(arrowVisible);

        updateColor();

        this.myContainer.invalidate();
    }

    @Override
    public void onSchemeChange() {
        // Scheme colors are read during update, so a full update refreshes them.
        update();
    }

    private void updateColor() {
        this.myTxt.setColor(myHost.getTextColor());
        this.myTxt.setAlpha(myHost.getTextAlpha());
        this.myArrow.getImage().setColor(myArrowColor);
        // Arrow alpha is scaled by the host text alpha, so 0.7 at a host alpha of 0.5 becomes
        // 0.35.
        this.myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());
    }
}
