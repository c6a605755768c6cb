/*
 * Shows a tappable button with an antenna icon and the name of the weather station or provider; a
 * tap opens the weather link's url in a viewing activity. The constructor builds and styles the
 * button once, and doAttach and doDetach add and remove the tap listener. update decides the
 * button's visibility, label and enabled state from the host's current weather.
 */
package yo.lib.gl.ui.inspector.classic;

import android.content.Intent;
import android.net.Uri;

import app.location.WeatherStation;
import app.moment.MomentModel;
import app.precipitation.ZoneInfo;

import core.AppContext;
import app.config2.Log2;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import weather.CurrentWeather;
import weather.WeatherManager;

import app.i18n.Localization;

import yo.lib.mp.gl.core.CoreGlView;

public class ProviderLine extends TabletInspectorLine {

    private TextureQuad myAntennaImage;

    private SkinButton myButton;

    /**
     * Does nothing when the host is not interactive or the weather has no link. The url is read
     * here, and starting the activity is posted to the app's thread controller.
     */
    private EventListener onAction = (EventListener<Event>) (Event event) -> {
        if (!ProviderLine.this.myHost.isInteractive()) return;

        ZoneInfo info = ProviderLine.this.myHost.getMomentModel().weather.link;
        if (info == null) return;

        String url = info.getUrl();

        AppContext.getInstance().getThreadController().post(() -> {
            // A link without a url only logs an error on the posted thread.
            if (url == null) {
                Log2.error("url missing");
                return null;
            }
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(268435456);
            intent.setData(Uri.parse(url));
            AppContext.getInstance().getContext().startActivity(intent);
            return null;
        });
    };

    public ProviderLine() {
        float scale = Stage.Companion.getInstance().getUiManager().scale;
        myButton = new SkinButton();
        ((DisplayObject) myButton).name = "yo-transparent-button";
        myButton.init();
        myButton.hovered = true;
        myButton.setAlignment(SkinButton.ALIGN_LEFT);
        myButton.setAlphaKey("alpha");
        myButton.setColorKey("color");
        myButton.setPaddingTop(scale);
        myButton.setPaddingBottom(scale);
        myButton.setPaddingLeft(scale);
        myButton.setPaddingRight(scale);
        myButton.setMinHeight(0.0F);
        myButton.setMinWidth(0.0F);
        // The touch area is at least 50 scaled units tall even though the minimum height is zero,
        // for example 100 at scale 2.
        myButton.minTouchHeight = scale * 50.0F;
    }

    /**
     * Loads the antenna region on first use and keeps it, so later calls return the same quad.
     */
    private TextureQuad requestAntennaImage() {
        if (this.myAntennaImage == null) {
            this.myAntennaImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("antenna");
            this.myAntennaImage.setFiltering(2);
        }
        return this.myAntennaImage;
    }

    /**
     * Clears the icon first, so a null image leaves the button with no icon.
     */
    private void setImage(TextureQuad image) {
        this.myButton.setIcon(null);
        if (image == null) {
            return;
        }
        this.myButton.setIcon(image);
        this.myButton.validate();
    }

    public void doAttach() {
        // Each attach adds the listener and doDetach removes it, so the add and remove calls stay
        // paired.
        this.myButton.tapped.add(this.onAction);
        this.myButton.fontStyle = this.myHost.smallFontStyle;
    }

    public void doDetach() {
        this.myButton.tapped.remove(this.onAction);
    }

    public DisplayObject getView() {
        return this.myButton;
    }

    public void update() {
        MomentModel model = this.myHost.getMomentModel();
        CurrentWeather weather = model.weather;
        WeatherStation station = model.getLocation().getCurrentInfo().getStationInfo();

        // The row is shown only when weather exists but isExpired() is false.
        boolean visible = (weather.hasWeather) && (!weather.isExpired());

        if (visible) {
            String providerId = weather.providerId;
            ZoneInfo info = weather.link;
            String url = info != null ? info.getUrl() : null;
            // The button stays visible but is disabled when the link has no url.
            myButton.setEnabled(url != null);

            String providerName = null;
            // The station name is used only while no weather request is pending. Otherwise the
            // short provider name from the id is used, and if that is missing, the translated
            // "Unknown".
            if ((station != null) && (!weather.hasPendingRequest())) {
                providerName = station.getName();
            } else if (providerId != null) {
                providerName = WeatherManager.getShortProviderName(providerId);
            }

            if (providerName == null) providerName = Localization.translate("Unknown");

            myButton.getOrCreateLabel().setText(providerName);

            TextureQuad iconImage = requestAntennaImage();
            myButton.setIcon(iconImage);
            myButton.validate();
        }

        myButton.setVisible(visible);
    }

}
