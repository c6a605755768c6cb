/*
 * Shows two icon-and-text labels side by side for the day's sunrise and sunset times. A missing
 * time shows the translated "Absent" in lowercase instead. doAttach builds the container and both
 * labels once, and update reformats both times from the host's moment model and reapplies the text
 * color.
 */
package yo.lib.gl.ui.inspector.classic;

import app.datetime.ClockFormatter;
import app.font.TextField;
import app.i18n.Localization;

import layout.HorizontalLayout;

import java.util.Locale;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.TextLabel;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

public class SunRiseSetLine extends TabletInspectorLine {
    private LayoutContainer myContainer;
    private TextLabel mySunriseLabel;
    private TextLabel mySunsetLabel;

    /**
     * Applies a single color and alpha to both labels.
     */
    private void updateColor() {
        int color = this.myHost.getTextColor();
        float alpha = this.myHost.getTextAlpha();
        this.mySunriseLabel.setColorLight(color);
        this.mySunriseLabel.setAlpha(alpha);
        this.mySunsetLabel.setColorLight(color);
        this.mySunsetLabel.setAlpha(alpha);
    }

    public void doAttach() {
        // The views are built on the first attach only and reused after that.
        if (this.myContainer != null) {
            return;
        }
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        HorizontalLayout containerLayout = new HorizontalLayout();
        containerLayout.setGap(10.0F * scale);
        this.myContainer = new LayoutContainer(containerLayout);
        // This is the space between each icon and its text. At scale 2 it is 8, with 20 between
        // the two labels and each text 150 wide.
        float gap = 4.0F * scale;

        TextField txt = new TextField(this.myHost.fontStyle);
        txt.align = 0;
        txt.setWidth(75.0F * scale);
        TextureQuad iconImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("sunrise");
        this.mySunriseLabel = new TextLabel(iconImage, txt);
        this.myContainer.addChild(this.mySunriseLabel);
        this.mySunriseLabel.setGap(gap);

        ((HorizontalLayout) this.mySunriseLabel.getLayout()).setVerticalAlign(2);


        txt = new TextField(this.myHost.fontStyle);
        txt.align = 0;
        txt.setWidth(75.0F * scale);
        iconImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("sunset");
        this.mySunsetLabel = new TextLabel(iconImage, txt);

        this.myContainer.addChild(this.mySunsetLabel);
        this.mySunsetLabel.setGap(gap);

        ((HorizontalLayout) this.mySunsetLabel.getLayout()).setVerticalAlign(2);
    }

    public void doDetach() {
    }

    public DisplayObject getView() {
        return this.myContainer;
    }

    public void onSchemeChange() {
        updateColor();
    }

    public void update() {
        long sunriseTime = myHost.getMomentModel().day.getSunRiseSet().getRiseTime();
        // A time of 0 counts as no value. The label then shows "Absent", lowercased in the default
        // locale, instead of a formatted clock time.
        String text = sunriseTime != 0L ? ClockFormatter.getInstance().format(sunriseTime, false, true) : Localization.translate("Absent").toLowerCase(Locale.getDefault());
        mySunriseLabel.setText(text);

        long sunsetTime = myHost.getMomentModel().day.getSunRiseSet().getSetTime();
        text = sunsetTime != 0L ? ClockFormatter.getInstance().format(sunsetTime, false, true) : Localization.translate("Absent").toLowerCase(Locale.getDefault());
        mySunsetLabel.setText(text);

        // Invalidates the container after both texts change, so that its layout is redone.
        myContainer.invalidate();
        updateColor();
    }

}
