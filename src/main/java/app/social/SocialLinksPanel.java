/*
 * Bottom bar control that shows a social or photo-credit link on the left and the weather source
 * on the right. doInit picks the social link at random and subscribes to location changes,
 * landscape switches and view changes. Each of these invalidates the panel, so doLayout recomputes
 * titles, link state and positions. Clicks count only on release over the button that was hit, and
 * the URL is opened on the main thread; doDispose removes the subscriptions doInit made.
 */
package app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.alarms.DeviceUtils;
import app.device2.Assertions;
import app.font.TextField;
import app.i18n.Localization;
import app.landscape.undo.HudStage;
import app.location.LocationController;
import app.precipitation.ZoneInfo;
import events.FontStyle;
import lang.VoidValue;
import core.AppContext;
import app.device.DeviceInfo;
import app.config2.Log2;
import app.config.AppRegistry;
import rs.lib.gl.ui.TextLabel;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.PixiEvent;
import weather.WeatherFormatter;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeViewManifest;

public class SocialLinksPanel extends UiControl {
	private HudStage host;
	private TextLabel socialButton;
	private TextLabel linkButton;
	private ColorQuad shadowShape;
	public FontStyle style;
	private int buttonMargin;
	private String linkUrl;
	private String linkTitle;
	private String shareUrl;
	private Landscape landscape;
	/**
	 * Shared by every observed landscape; the switch listener moves it from the old landscape to
	 * the new one.
	 */
	private EventListener<Event> viewListener = (e) -> invalidate();

	private EventListener<Event> landscapeListener = (e) -> invalidate();

	private EventListener<PixiEvent> socialClickListener = new EventListener<PixiEvent>() {
		@Override
		public void onEvent(PixiEvent event) {
			if (!event.isRelease()) return;
			if (!socialButton.isHit()) return;
			// When layout left no share URL, the click is ignored.
			if (shareUrl == null)return;
			AppContext.getInstance().getMainThread().post(()->{
				openSocialUrl();
				return null;
			});
		}

		private VoidValue openSocialUrl() {
			DeviceUtils.openUrl(shareUrl);
            return null;
        }
	};

	private EventListener<PixiEvent> linkClickListener = new EventListener<PixiEvent>() {
		@Override
		public void onEvent(PixiEvent event) {
			if (!event.isRelease()) return;
			if (!linkButton.isHit()) return;
			// The zone link is read again at click time, so a link removed since the last layout
			// is not opened.
			ZoneInfo zoneInfo = locationController.updater.getWeather().getWeatherSource().link;
			if (zoneInfo == null) return;
			String url = zoneInfo.getUrl();
			if (url == null) {
				Log2.warn("url missing");
				return;
			}
			
			AppContext.getInstance().getMainThread().post(()-> startViewIntent(url));
		}

		private VoidValue startViewIntent(String url) {
			Intent intent;
            try {
                intent = new Intent("android.intent.action.VIEW");
                // NEW_TASK lets the view activity start from a context that is not an activity; a
                // missing handler or a denied permission is logged, not thrown.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                AppContext.getInstance().getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log2.error(e);
            } catch (SecurityException e) {
                Log2.error(e);
            }
            return null;
        }
	};

	private boolean shadowVisible = false;
	private final EventListener<Event> landscapeSwitchListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Unsubscribes from the previous landscape before subscribing to the new one, so only
			// view changes of the current landscape trigger a relayout.
			Landscape landscape = SocialLinksPanel.this.host.getLandscape();
			Landscape oldLandscape = SocialLinksPanel.this.landscape;
			if(oldLandscape != null) {
				oldLandscape.onViewChange.remove(SocialLinksPanel.this.viewListener);
			}

			landscape.onViewChange.add(SocialLinksPanel.this.viewListener);
			SocialLinksPanel.this.landscape = landscape;
			SocialLinksPanel.this.invalidate();
		}
	};
	private LocationController locationController;

	public SocialLinksPanel(HudStage host) {
		this.host = host;
    }

	private int getTextColor() {
		// Lighter grey while a trial is active, darker otherwise; a visible shadow overrides both
		// with 0xaaaaaa.
		int color = AppRegistry.INSTANCE.getTrialState().isTrialActive() ?  0xa0a0a0 : 0x505050;
		if (shadowVisible) color = 0xaaaaaa;
		return color;
	}
	
	private ColorQuad getShadow() {
		if (shadowShape == null) {
			shadowShape = new ColorQuad();
			// The first two vertices get colour 0 and the last two 0xcc000000, giving a gradient;
			// the quad is created once and reused.
			shadowShape.setVertexColor24(0, 0);
			shadowShape.setVertexColor24(1, 0);
			shadowShape.setVertexColor24(2, 0xcc000000);
			shadowShape.setVertexColor24(3, 0xcc000000);
		}
		return shadowShape;
	}

	private void updateLinkButton(int availableWidth) {
		float dpToPx = getStage().getUiManager().scale;
		String forecast = locationController.updater.getWeather().getWeatherSource().providerId;
		// A missing provider id is formatted as default.
		forecast = WeatherFormatter.formatForecastSource(forecast == null ? "default" : forecast);
		linkButton.setText(forecast);
		ZoneInfo zoneInfo = locationController.updater.getWeather().getWeatherSource().link;
		String link = (zoneInfo != null) ? zoneInfo.getUrl() : null;
		boolean linkOn = link != null;
		// Returns early when interactivity already matches link availability, so the listener,
		// touch height and colour change only when the link appears or disappears; the text is
		// still updated every time.
		if (linkButton.isInteractive() == linkOn) return;
		if (linkOn) {
			linkButton.getOnMotion().add(linkClickListener);
		} else {
			linkButton.getOnMotion().remove(linkClickListener);
		}
		linkButton.setInteractive(linkOn);
		linkButton.buttonMode = linkOn;
		linkButton.minTouchHeight = 44 * dpToPx;
		int color = getTextColor();
		linkButton.getTxt().setColor(color);
	}

	@Override
	protected void doDispose() {
		host.getLandscapeRuntime().getLandscapeHost().onLandscapeSwitch.remove(landscapeSwitchListener);
		socialButton.getOnMotion().remove(this.socialClickListener);
		socialButton = null;
		locationController.changeEvent.remove(landscapeListener);
		locationController = null;
		Landscape landscape = this.landscape;
		if (landscape != null) {
			landscape.onViewChange.remove(viewListener);
			this.landscape = null;
		}
		host = null;
	}

	@Override
	protected void doInit() {
		// The landscape may be absent at this point; the switch listener subscribes to it later.
		locationController = this.host.getApp().getModel().getLocation();
		locationController.changeEvent.add(landscapeListener);

		LandscapeHost landscapeHost = this.host.getLandscapeRuntime().getLandscapeHost();
		landscapeHost.onLandscapeSwitch.add(this.landscapeSwitchListener);
		this.landscape = landscapeHost.getLandscape();
		if (this.landscape != null) this.landscape.onViewChange.add(viewListener);

		String title;
		String url;
		// r is drawn once and split into five equal bands of 0.2. For the ru locale a separate
		// draw first gives the locale-specific link half the time. For example, r = 0.35 with a
		// non-ru locale falls in the 0.2 to 0.4 band.
		double r = Math.random();

		String localeB2 = Localization.toLanguageCode(Localization.getLanguage());
		if (Assertions.areEqual(localeB2, "ru") && Math.random() < 0.5) {
			title = "ВКонтакте/Nimbo";
			url = "http://vk.com/nimboapp";
		} else if (r < 0.2) {
			title = "Reddit/Nimbo";
			url = "https://www.reddit.com/r/NimboApp";
		} else if (r < 0.4) {
			title = "Instagram/Nimbo";
			url = "http://instagram.com/nimboapp";

			// Under the ru locale this band's URL gets a domain suffix.
			if (Assertions.areEqual(localeB2, "ru")) url += ".ru";
		} else if (r < 0.6) {
			title = "facebook/Nimbo";
			url = "http://facebook.com/nimboapp";
		} else if (r < 0.8) {
			title = "Twitter/@Nimbo";
			url = "http://twitter.com/nimboapp";
		} else {
			title = "Nimbo.example";
			url = "http://nimbo.example?ref=android";
		}
		linkTitle = title;
		linkUrl = url;

		float dpToPx = getStage().getUiManager().scale;
		int color = getTextColor();

		// The margin is 2 dp in pixels, truncated: a scale of 2.5 gives 5.
		buttonMargin = (int) (2 * dpToPx);

		TextField socialButtonText = new TextField(style);
		socialButtonText.setColor(color);
		socialButton = new TextLabel(null, socialButtonText);
		addChild(socialButton);
		socialButton.setInteractive(true);
		socialButton.name = "socialLink";
		socialButton.buttonMode = true;
		// A 44 dp minimum keeps the touch target tall even for a short line of text.
		socialButton.minTouchHeight = 44 * dpToPx;
		socialButton.getOnMotion().add(socialClickListener);

		TextField linkButtonText = new TextField(style);
		linkButtonText.setColor(color);
		linkButton = new TextLabel(null, linkButtonText);
		addChild(linkButton);
		linkButton.setInteractive(true);
		linkButton.buttonMode = true;
		linkButton.minTouchHeight = 44 * dpToPx;
		linkButton.getOnMotion().add(linkClickListener);
	}

	@Override
	protected void doLayout() {
		// The shadow is inserted at index 0 so it draws behind both buttons, and it spans the
		// whole panel.
		if (shadowVisible) {
			ColorQuad cs = getShadow();
			if (cs.parent == null) addChildAt(cs, 0);
			cs.setX(0);
			cs.setY(0);
			cs.setSize(this.getWidth(), this.getHeight());
		} else {
			if (shadowShape != null && shadowShape.parent != null) shadowShape.parent.removeChild(shadowShape);
		}

		float dpToPx = getStage().getUiManager().scale;

		TextLabel social = socialButton;
		float spaceDy = 0;
		// On non-compact devices both buttons shift down by 2 dp.
		if (!DeviceInfo.isCompact) spaceDy = 2 * dpToPx;
		String title = linkTitle;
		shareUrl = linkUrl;
		Landscape landscape = host.getLandscape();
		LandscapeInfo landscapeInfo = landscape.getInfo();
		if (landscapeInfo != null) {
			// Picture landscapes whose view names a photo author show that author and share the
			// photo URL instead of the random social link.
			if (Assertions.areEqual(landscapeInfo.getManifest().getType(), "picture")) {
				LandscapeViewManifest view = landscape.getView().getInfo().getManifest();
				String photoAuthor = view.getPhotoAuthor();
				if (photoAuthor != null) {
					shareUrl = view.getPhotoUrl();
					title = photoAuthor;
				}
			}

			social.setText(title);
			social.apply();
			social.setX((float)Math.floor(buttonMargin));
			// Centres the label vertically, adds spaceDy and floors to whole pixels: panel height
			// 60, label height 20 and offset 0 give y = 20.
			social.setY((float)Math.floor(spaceDy + this.getHeight() / 2 - social.getHeight() / 2));


			int lineX1 = (int) (social.getX() + social.getWidth());
			// Space to the right of the social button, minus a 10 dp gap.
			int availableSpace = (int) (this.getWidth() - (lineX1 + 10 * dpToPx));
			TextLabel link = linkButton;
			updateLinkButton(availableSpace);
			link.apply();
			// Right-aligns the link button with the same margin as the social button.
			link.setX((float)Math.floor(actualWidth - link.getWidth() - buttonMargin));
			link.setY((float)Math.floor(spaceDy + this.getHeight() / 2 - link.getHeight() / 2));
		} else {
			// Layout requires landscape info; without it the panel fails and reports the
			// landscape's state in the message.
			throw new RuntimeException("landscapeInfo is null, landscape=" + landscape
				+ ", landscape.isDisposed()=" + landscape.isDisposed()
				+ ", landscape.isInitialised()=" + landscape.isInitialised());
		}
	}

	public void setShadowVisible(boolean value) {
		// Unchanged values do nothing; otherwise the next layout adds or removes the shadow.
		if (shadowVisible == value) return;
		shadowVisible = value;
		invalidate();
	}

	private boolean compact = false;

	/**
	 * Compact style, set by the tablet screen for its bottom bar.
	 */
	public void setCompact(boolean value) {
		// Only stores the flag and invalidates; unchanged values do nothing.
		if (compact == value) return;
		compact = value;
		invalidate();
	}

	public boolean isCompact() {
		return compact;
	}
}
