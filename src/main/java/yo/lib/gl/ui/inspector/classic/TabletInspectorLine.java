/*
 * Base class for one row of the classic inspector. attach stores the host, lets the subclass build
 * its view, adds that view to the given container and runs a first update; detach reverses these
 * steps and clears the host. Helper methods choose colors for weather parameters based on their
 * error and source.
 */
package yo.lib.gl.ui.inspector.classic;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import app.data2.DataEntity;

import yo.lib.gl.stage.AndroidYoStage;
import yo.lib.gl.ui.weather.WeatherUi;

public abstract class TabletInspectorLine {
    protected ClassicInspector myHost;

    public abstract void doAttach();

    public abstract void doDetach();

    public abstract DisplayObject getView();

    public abstract void update();

    /**
     * The host is set first because doAttach and update read its font styles and model.
     */
    public void attach(ClassicInspector host, DisplayObjectContainer container) {
        this.myHost = host;
        doAttach();
        container.addChild(getView());
        update();
    }

    public void detach() {
        doDetach();
        DisplayObject view = getView();
        // The view must still have a parent here. The host is cleared last, so isAttached turns
        // false only after removal.
        view.parent.removeChild(view);
        this.myHost = null;
    }

    public boolean isAttached() {
        return this.myHost != null;
    }

    public void onSchemeChange() {
    }

    protected int getParamColor(DataEntity param) {
        return getParamColor(param, -1);
    }

    /**
     * A defaultColor of -1 means the default 16777215. An error of "notProvided" keeps the
     * default, and any other error gives 14818589. With no error, a "pws" source gives 9795, but
     * only while the weather UI highlights such params.
     */
    protected int getParamColor(DataEntity param, int defaultColor) {
        if (defaultColor == -1) {
            defaultColor = 16777215;
        }
        int color = defaultColor;
        if (param.getError() != null) {
            // The strings are compared by value.
            if ("notProvided".equals(param.getError())) {
                color = defaultColor;
            } else {
                color = 14818589;
            }
        } else {
            this.myHost.getMomentModel().weather.isExpired();
            WeatherUi weatherUi = AndroidYoStage.getThreadInstance().getWeatherUi();
            if (("pws".equals(param.getSource())) && (weatherUi.highlightPwsParams)) {
                color = 9795;
            }
        }
        return color;
    }

    /**
     * Returns an RGB color as a float, or NaN when there is no highlight.
     */
    protected float getParamHighlightColor(DataEntity param) {
        // Returns NaN when the weather has not expired and the source is not "pws".
        boolean isExpired = this.myHost.getMomentModel().weather.isExpired();
        return isExpired ? 8469761 : "pws".equals(param.getSource()) ? 9795 : Float.NaN;
    }
}
