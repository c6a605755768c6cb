/*
 * Presents the weather source as a small tappable button with an antenna icon, labeled with the
 * station or provider name. The button is built in the constructor. On attach it takes the host's
 * small font and tap listener, and on detach the listener is removed. A tap opens the current
 * weather link on the main thread.
 */
package yo.lib.gl.ui.inspector.phone;

import app.alarms.DeviceUtils;
import app.i18n.Localization;

import app.location.WeatherStation;

import app.moment.MomentModel;

import app.precipitation.ZoneInfo;

import core.AppContext;

import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.TextureQuad;

import weather.CurrentWeather;
import weather.WeatherManager;

import yo.lib.mp.gl.core.CoreGlView;

public class ProviderPart extends PhoneInspectorPart {
    private SkinButton myButton;
    private TextureQuad myAntennaImage;
    private TextureQuad myWundergroundImage;

    /**
     * Runs during PhoneInspector.createPart's reflective instantiation, so a Stage instance must
     * already exist. minTouchHeight is 50 * scale, while paddings are 1 * scale and minimum sizes
     * are zero.
     */
    public ProviderPart() {
        float scale = Stage.Companion.getInstance().getUiManager().scale;

        this.myButton = new SkinButton();
        this.myButton.name = "yo-transparent-button";
        this.myButton.init();
        this.myButton.hovered = true;
        this.myButton.setAlignment(SkinButton.ALIGN_LEFT);
        this.myButton.setAlphaKey("alpha");
        this.myButton.setColorKey("color");
        this.myButton.setPaddingTop(1 * scale);
        this.myButton.setPaddingBottom(1 * scale);
        this.myButton.setPaddingLeft(1 * scale);
        this.myButton.setPaddingRight(1 * scale);
        this.myButton.setMinHeight(0);
        this.myButton.setMinWidth(0);
        this.myButton.minTouchHeight = 50 * scale;
    }

    /**
     * Loaded from the UI atlas on first use and cached for later updates.
     */
    private TextureQuad requestAntennaImage() {
        if (myAntennaImage == null) {
            this.myAntennaImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("antenna");
            this.myAntennaImage.setFiltering(2);
        }
        return this.myAntennaImage;
    }

    private TextureQuad requestWundergroundImage() {
        if (myWundergroundImage == null) {
            this.myWundergroundImage = CoreGlView.getThreadInstance().uiAtlas.requireRegion("wunderground_logo");
            this.myWundergroundImage.setKeepAspectRatio(true);
            this.myWundergroundImage.setFiltering(2);
        }
        return this.myWundergroundImage;
    }

    private void setImage(TextureQuad texture) {
        this.myButton.setIcon(null);
        if (texture == null) {
            return;
        }
        this.myButton.setIcon(texture);
        this.myButton.validate();
    }

    @Override
    public void doAttach() {
        // The host is known only once attached, so the font is assigned here rather than in the
        // constructor.
        this.myButton.fontStyle = this.myHost.smallFontStyle;
        this.myButton.tapped.add(onAction);
    }

    @Override
    public void doDetach() {
        this.myButton.tapped.remove(onAction);
    }

    @Override
    public DisplayObject getView() {
        return this.myButton;
    }

    @Override
    public void update() {
        MomentModel momentModel = myHost.getMomentModel();
        CurrentWeather w = momentModel.weather;
        WeatherStation s = momentModel.getLocation().getCurrentInfo().getStationInfo();
        String providerId = w.providerId;
        ZoneInfo zoneInfo = w.link;
        String linkUrl = zoneInfo != null ? zoneInfo.getUrl() : null;
        // Enabled only when the weather has a link with a non-null URL; onAction repeats this
        // check at tap time.
        this.myButton.setEnabled(linkUrl != null);
        String label = null;
        // Label preference: the station name when a station is known and no request is pending,
        // else the short provider name, else the translated "Unknown".
        if (s != null && !w.hasPendingRequest()) {
            label = s.getName();
        }
        else if (providerId != null) {
            label = WeatherManager.getShortProviderName(providerId);
        }
        if (label == null) {
            label = Localization.translate("Unknown");
        }

        this.myButton.getOrCreateLabel().setText(label);
        TextureQuad antennaBitmap = requestAntennaImage();
        this.myButton.setIcon(antennaBitmap);
        this.myButton.validate();
    }

    private EventListener onAction = (EventListener<Event>) e -> {
        // Taps are ignored when the host is not interactive or the weather has no link. The URL is
        // read from the model at tap time, not kept from the last update.
        if (!myHost.isInteractive()) return;
        MomentModel mo = myHost.getMomentModel();
        CurrentWeather w = mo.weather;
        ZoneInfo zoneInfo = w.link;
        if (zoneInfo == null) {
            return;
        }
        final String url = zoneInfo.getUrl();
        // Opening the URL is posted to the main thread controller.
        AppContext.getInstance().getMainThreadController().post(() -> {
            DeviceUtils.openUrl(url);
            return null;
        });
    };
}
