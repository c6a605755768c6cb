/*
 * Shows the weather observation time in the small font, formatted according to whether the moment
 * is live. update rewrites the text and resets a periodic timer with a 1000 ms period, and
 * doDetach also resets that timer.
 */
package yo.lib.gl.ui.inspector.classic;

import app.datetime.PeriodicTimer;
import app.font.TextField;
import app.moment.MomentModel;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;

import weather.WeatherFormatter;

public class UpdateTimeLine extends TabletInspectorLine {
    private TextField myTxt;
    private PeriodicTimer myUpdateTimer = new PeriodicTimer(1000L);

    private void updateColor() {
        this.myTxt.setColor(this.myHost.getTextColor());
        this.myTxt.setAlpha(this.myHost.getTextAlpha());
    }

    public void doAttach() {
        if (this.myTxt != null) {
            return;
        }
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        this.myTxt = new TextField(this.myHost.smallFontStyle);
        // The field has a fixed width of 275 scaled units, for example 550 at scale 2.
        this.myTxt.setWidth(275.0F * scale);
        this.myTxt.align = 0;
    }

    public void doDetach() {
        this.myUpdateTimer.reset();
    }

    public DisplayObject getView() {
        return this.myTxt;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        this.myUpdateTimer.reset();

        MomentModel model = this.myHost.getMomentModel();
        String txt = WeatherFormatter.formatObservationTime(model.weather, model.moment.isLive());
        this.myTxt.setText(txt);

        updateColor();
    }

}
