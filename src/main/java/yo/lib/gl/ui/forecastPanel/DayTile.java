package yo.lib.gl.ui.forecastPanel;

import app.data2.FloatEntity;
import app.datetime.DateFormatUtils;
import app.datetime.TimeUtils;
import app.font.TextField;
import app.font.TextureFontManager;
import app.host2.WidgetHost;
import app.i18n.DayMonthNames;
import app.i18n.Localization;
import app.location.PendingUpdates;
import app.timeline.ForecastWeather;
import data.UnitFormatter;
import events.FontStyle;
import layout.ColumnLayout;
import layout.HackContentLayout;
import app.device.DeviceInfo;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.UiControl;
import rs.lib.gl.ui.UiSkinContainer;
import rs.lib.mp.color.ColorConverter;
import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.time.Moment;
import weather.CurrentWeather;
import weather.ForecastInterval;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.mp.gl.core.CoreGlView;

/**
 * a single day tile of the forecast panel
 */
public class DayTile extends UiSkinContainer {
	/**
	 * dark red holiday color
	 */
	static public int HOLIDAY_RED_DARK = 0xa71b00;
	private boolean myIsContentInvalid;
	/**
	 * day skin to use when tile is selected and the host has a round top
	 */
	private DisplayObjectContainer mySelectedSkinRoundTop;
	/**
	 * day skin to use when tile is selected
	 */
	private DisplayObject mySelectedSkin;
	/**
	 * whether the weather of this day is locked and shown with a lock
	 */
	public boolean limitedDay = false;
	/**
	 * whether this is "tomorrow" tile
	 */
	public boolean isTomorrow = false;
	/**
	 * whether this is "today" tile
	 */
	public boolean isToday = false;
	/**
	 * whether this is the first tile
	 */
	public boolean firstTile = false;
	/**
	 * whether this is the last tile
	 */
	public boolean lastTile = false;
	/**
	 * whether the tile is attached and visible, and listens for changes
	 */
	private boolean myIsActive = false;
	private boolean myIsSelected = false;
	/**
	 * holds time for which tile represents
	 */
	private Moment myMoment;
	private ForecastPanel myHost;
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	private TextField myTitleTxt;
	private HackContentLayout myHackContentLayout;
	private TextField myTemperatureTxt;
	private WeatherIcon myWeatherIcon;
	private DisplayObject myLimitedWeatherStub;
	private EventListener<Event> onLocationChange = new EventListener<Event>() {
		public void onEvent(Event e) {
			PendingUpdates updates = (PendingUpdates)((ValueEvent)e).getValue();
			// Only a full change or a weather change marks the content stale; other location
			// updates leave the tile as it is.
			if (updates.allChanged || updates.weatherChanged!=null) {
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};
	private EventListener<Event> onSchemeChange = (event) -> {
		updateColor();
	};

	public DayTile(ForecastPanel host) {
		super(new LayoutContainer(createLayout()));
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);

		buttonMode = true;
	}
	
	private void action() {
		if (isToday) {
			// The today tile returns the shared moment to live time rather than pinning it to a
			// day.
			myHost.getMoment().setLive();
			myHost.getMoment().notifyChanged();
		}
		else {
			myHost.getMoment().setLocalDay(getMoment().getCurrentLocalTime());
			myHost.getMoment().notifyChanged();
		}
		myHost.onTileTap(this);
	}

	private static ColumnLayout createLayout() {
		ColumnLayout layout = new ColumnLayout();
		layout.setSpacing(5);
		layout.setPadding(2);

		return layout;
	}

	private DisplayObject createLimitedWeatherStub() {
		DisplayObject stub = new TextureQuad(CoreGlView.getThreadInstance().uiAtlas.findFrame("lock"));
		float[] colorTransform = getStage().getMainColorTransform();
		ColorUtils.INSTANCE.setAlpha(colorTransform, 0.2f);
		stub.setColorTransform(colorTransform);
		return stub;
	}

	//temporary instance
	private FloatEntity myTempYoNumber = new FloatEntity();
	private CurrentWeather myWeather;

	private float findForecastTemperature(ForecastInterval forecast) {
		// Locked days never show a temperature, even when forecast data is present.
		if (limitedDay) {
			return Float.NaN;
		}

		// Returns NaN on a missing forecast or weather so that the temperature label hides itself
		// instead of showing a number.
		if (forecast == null||forecast.getWeather()==null) return Float.NaN;
		// Reuses one shared instance to avoid an allocation on every update, so the returned value
		// must be read before the next call.
		FloatEntity yoNumber = myTempYoNumber;
		yoNumber.copyFloatFrom(forecast.getWeather().temperature);

		//TODO: make interpolation special for temperature
		if (forecast.next!=null) {
			// Fraction of the interval already elapsed at this tile's moment, e.g. start 0, end
			// 3600000 and moment 900000 give 0.25, so the temperature lies a quarter of the way
			// toward the next interval's.
			float f = ((float)(myMoment.getGmtMs()-forecast.getStartTime()))/(forecast.getEndTime()-forecast.getStartTime());
			yoNumber.interpolate(forecast.next.getWeather().temperature, f);
		}
		return yoNumber.getValue();

	}

	private String formatTitle(long time) {
		return DayMonthNames.formatDate(time, Localization.toLanguageCode(Localization.getLanguage()));
	}

	private Matrix2 myDragStartPoint;

	private void onTouchBegan(PixiEvent event) {
		myDragStartPoint = new Matrix2(event.getLocalX(), event.getLocalY());
		setPressed(true);
	}

	private void onTouchMove(PixiEvent event) {
	}

	private EventListener<PixiEvent> onMotionSignal = new EventListener<PixiEvent>() {

		@Override
		public void onEvent(PixiEvent e) {
			PixiEvent event = e;

			// Set before the interactivity check so the panel still receives the event even when
			// tiles ignore it.
			event.bubbles = true;

			if (!myHost.isInteractive()) {
				return;
			}

			// Press starts the touch, a move goes to the empty move handler and a touch end ends
			// it; a tap therefore acts only when a touch-end event arrives after the press.
			if (event.isPress()) {
				onTouchBegan(event);
				return;
			}
			if (event.isMove()) {
				onTouchMove(event);
				return;
			}
			if (event.isTouchEnd()) {
				onTouchEnd(event);
				return;
			}
		}

	};

	private void onTouchEnd(PixiEvent event) {
		// Ignores an end that has no matching press, e.g. after dragged() cleared the pressed
		// state.
		if (!isPressed()) return;

		setPressed(false);

		// Runs before the hit test so the host is notified even when the finger leaves the tile.
		myHost.updateTileVisibility(this);

		if (!isHit()) return;
				
		// Event type 3 ends the touch without triggering the action.
		if (event.getType()==3) {
			return;
		}

		action();
	}

	private void updateColor() {
		if (getStage()==null) return;
		WidgetHost uiManager = getStage().getUiManager();
		long time = myMoment.getCurrentLocalTime();
		TextField textField = myTitleTxt;

		int minorColor = uiManager.getIntProperty("minorColor");
		int bgColor = uiManager.getIntProperty("backgroundColor");
		float alpha = uiManager.getFloatProperty("alpha");

		// Days past the available weather get a fixed pale color, overriding the scheme's minor
		// color.
		boolean futureWeatherUnknown = myMoment.getGmtMs() >= myHost.getLocation().updater.getForecast().getEndTime();
		if (futureWeatherUnknown) {
			ColorConverter.toHsl(bgColor, myHost.tempHsl);
			myHost.tempHsl.reset();
			ColorConverter.toHsl(minorColor, myHost.tempHsl);
			myHost.tempHsl.lighten(0.02f);

			minorColor = 0xfedc8a;
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(0.9f);
		}

		boolean isFocused = _isFocused;
		if (isFocused) {
			minorColor = focusedColor;
			alpha = 1f;
		}

		textField.setColor(minorColor);
		textField.setAlpha(alpha);


		TextField tField = myTemperatureTxt;

		// The temperature label reads the scheme values again, so the limited-day color applies
		// only to the title.
		minorColor = uiManager.getIntProperty("minorColor");
		alpha = uiManager.getFloatProperty("alpha");

		if (_isFocused) {
			minorColor = focusedColor;
			alpha = 1f;
		}

		tField.setColor(minorColor);
		tField.setAlpha(alpha);

		myWeatherIcon.setColor(0xffffff);
		// The icon stays white and follows the scheme alpha at 90%.
		myWeatherIcon.setAlpha(0.9f*uiManager.getFloatProperty("alpha"));
	}

	private void updateContent() {
		if (isToday) {
			updateTodayTile();
		} else {
			updateForecastTile();
		}
	}

	private void updateForecastTile() {
		ForecastWeather forecast = myHost.getLocation().updater.getForecast();

		ForecastInterval forecastInterval = null;
		myWeather = null;

		forecastInterval = forecast.getIntervalAt(myMoment.getGmtMs());

		if (forecastInterval!=null) {
			myWeather = forecastInterval.getWeather();
		}

		long t = myMoment.getCurrentLocalTime();
		myTitleTxt.setText(formatTitle(t));

		updateTemperatureLabel(forecastInterval);

		updateSkyImage();

		// The stub exists only on non-today tiles; doInit creates it only there.
		myLimitedWeatherStub.setVisible(limitedDay);


		getContent().invalidate();
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
	}

	private void updateSkyImage() {
		boolean visible = !limitedDay && myWeather!=null;
		if (!visible) {
			myWeatherIcon.setVisible(false);
			return;
		}

		myWeatherIcon.selectWeather(myWeather, false);
		myWeatherIcon.setPrecipitationChance(1);
		((UiControl)myWeatherIcon.parent).invalidate();

	}

	private void updateTemperatureLabel(ForecastInterval fc) {
		TextField label = myTemperatureTxt;
		float temperature = findForecastTemperature(fc);
		boolean visible = !Float.isNaN(temperature) && !limitedDay;
		label.setVisible(visible);
		if (!visible) return;

		String s = UnitFormatter.format("temperature", temperature, false);
		UnitFormatter.Settings settings = UnitFormatter.getSettings();
		String degree = settings.isImperial() ? "" : "\u00b0";
		label.setText(s + degree);
		((UiControl)label.parent).invalidate();

	}

	private void updateTodayTile() {
		float scale = getStage().getUiManager().scale;
		myTitleTxt.setText(Localization.translate("Today"));
		long time = myMoment.getCurrentLocalTime();

		TextField s = myTemperatureTxt;
		int month = TimeUtils.getMonthIndex(time);

		// Day-of-week is 1-based here while the name list is 0-based.
		String twoLetterDayName = DayMonthNames.getTwoLetterDayNames().get(TimeUtils.getDayOfWeek(time) - 1);
		String day = "" + TimeUtils.getDayOfMonth(time);
		// Fails loudly so that an empty month list shows up as this exception with the locale,
		// instead of an index error on the next line.
		if (DayMonthNames.getShortMonthNames().size() == 0) {
			throw new RuntimeException("TimeLocale.getShortMonthNames is 0, locale=" + Localization.getLanguage());
		}
		String monthName = DayMonthNames.getShortMonthNames().get(month);

		String locale = Localization.toLanguageCode(Localization.getLanguage());

		String label = DateFormatUtils.format(twoLetterDayName, monthName, day, locale);

		// These locales replace the formatted label with day name and day number only.
		if ("fa".equals(locale) || "ar".equals(locale)) {
			label = twoLetterDayName + " " + day;
		}

		myHackContentLayout.setLeftMargin(scale * 2.5f);
		s.setX(0);

		s.setText(label);

		myWeatherIcon.setVisible(false);

		((UiControl)s.parent).invalidate();

		getContent().invalidate();
	}

	private void validateActivity() {
		// A tile counts as active only while attached and visible; listeners follow this state, so
		// they are added and removed exactly once per change.
		boolean isActive = parent!=null && isVisible();
		
		if (myIsActive==isActive) return;
		
		myIsActive = isActive;
		if (myIsActive) {
			myHost.getLocation().changeEvent.addListener(onLocationChange);
			startTouchListening();
			// Content may have gone stale while inactive, because location changes were not heard.
			myIsContentInvalid = true;
			invalidateAll();
		}
		else {
			myHost.getLocation().changeEvent.removeListener(onLocationChange);
			stopTouchListening();
		}
	}
	
	protected void doDispose() {
		// The location listener is registered only while active, so it is removed only in that
		// case.
		if (myIsActive) {
			myHost.getLocation().changeEvent.removeListener(onLocationChange);
		}
		stopTouchListening();
		myWeather = null;
		myHost = null;
		myMoment = null;
	}

	protected void doInit() {
		float scale = getStage().getUiManager().scale;

		((ColumnLayout)((LayoutContainer)getContent()).getLayoutAlgorithm()).setTopMargin(myHost.topMargin);
		
		// The title uses the medium font on today tiles, the temperature on the other tiles;
		// tablets use medium for both.
		FontStyle contentStyle = isToday || DeviceInfo.isTablet ? mediumFontStyle : smallFontStyle;
		TextureFontManager fontManager = (TextureFontManager) getStage().getFontManager();
		TextField titleTxt = new TextField(fontManager, contentStyle);
		titleTxt.name = "title";
		myTitleTxt = titleTxt;
		getContent().addChild(myTitleTxt);

		HackContentLayout rightLayout = new HackContentLayout();
		LayoutContainer right = new LayoutContainer(rightLayout);
		right.name = "hc";
		rightLayout.setLeftMargin(0);
		rightLayout.setTopMargin(0);

		rightLayout.setAlignment(2);
		myHackContentLayout = rightLayout;
		getContent().addChild(right);

		WeatherIcon weatherIcon = new WeatherIcon(myHost.smallWeatherIconMc.getSubTextures());
		myWeatherIcon = weatherIcon;
		weatherIcon.name = "sky_icon";

		right.addChild(weatherIcon);

		contentStyle = (!isToday || DeviceInfo.isTablet) ? mediumFontStyle : smallFontStyle;
		TextField temperatureTxt = new TextField(fontManager, contentStyle);
		temperatureTxt.name = "temperature";
		
		myTemperatureTxt = temperatureTxt;
		if (isToday && !DeviceInfo.isPhone) {
			// todo: figure out when -5 can be omitted
			temperatureTxt.setPivotY((float)Math.floor(-5f*scale));
		}

		right.addChild(myTemperatureTxt);

		mySelectionUnderline = new ColorQuad();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(3f*scale);
		addChild(mySelectionUnderline);
		
		if (!isToday) {
			// Today tiles never get the lock stub, so updateForecastTile must not run for them.
			myLimitedWeatherStub = createLimitedWeatherStub();

			right.addChild(myLimitedWeatherStub);
		}

		myIsContentInvalid = true;

		invalidateAll();
	}

	public boolean getSelected() {
		return myIsSelected;
	}
	
	
	private ColorQuad mySelectionUnderline;

	protected void doLayout() {
		// The flag is cleared before updating so an invalidation raised during the update is not
		// lost.
		if (myIsContentInvalid) {
			myIsContentInvalid = false;
			updateContent();
		}

		float scale = getStage().getUiManager().scale;
		float rightMargin;
		if (!DeviceInfo.isPhone && !getStage().isPortraitOrientation()) {
			rightMargin = 7f*scale;
		}
		else {
			rightMargin = 4f*scale;
		}
		myHackContentLayout.setRightMargin(rightMargin);
		
		// Keeps the underline glued to the bottom edge at full width after any resize.
		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());

		updateColor();

		super.doLayout();
	}
	

	protected DisplayObject doPickSkin() {
		boolean selected = isPressed() || myIsSelected;
		int scheme = selected ? 1 : 0;
		// Focus wins over selection; pressed also counts as selected.
		if (_isFocused && getFocusedSkin()!=null) {
			return getFocusedSkin();
		}
		// The round-top selected skin is used only when the host currently has a round top.
		if (scheme==1 && mySelectedSkinRoundTop!=null && myHost.isRoundTop()) {
			return mySelectedSkinRoundTop;
		}
		if (scheme==1 && mySelectedSkin!=null) {
			return mySelectedSkin;
		}
		return getDefaultSkin();
	}

	protected void doStageAdded() {
		super.doStageAdded();
		validateActivity();
		
		getStage().getUiManager().getChangeEvent().addListener(onSchemeChange);
	}

	protected void doStageRemoved() {
		// The scheme listener is removed before deactivation while the stage is still reachable.
		getStage().getUiManager().getChangeEvent().removeListener(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}

	public void dragged() {
		super.dragged();
		setPressed(false);
	}

	public Moment getMoment() {
		return myMoment;
	}

	public TextField getTitleLabel() {
		return myTitleTxt;
	}

	public void invalidateContent() {
		myIsContentInvalid = true;
		invalidate();
	}

	public void setFocused(boolean value) {
		super.setFocused(value);
		myHost.afterTileFocused(value);
	}

	public void setSelected(boolean value) {
		if (myIsSelected==value) return;
		myIsSelected = value;
		// The underline is shown only on tiles that are not selected.
		mySelectionUnderline.setVisible(!value);
		invalidateAll();

	}

	public void setSelectedSkin(DisplayObject selectedSkin) {
		if (mySelectedSkin==selectedSkin) return;
		mySelectedSkin = selectedSkin;
		invalidateSkin();
	}

	public void setSelectedSkinRoundTop(DisplayObjectContainer selectedSkinRoundTop) {
		if (mySelectedSkinRoundTop==selectedSkinRoundTop) return;
		mySelectedSkinRoundTop = selectedSkinRoundTop;
		invalidateSkin();
	}

	public TextField getTemperatureLabel() {
		return myTemperatureTxt;
	}

	public void setVisible(boolean value) {
		// Returns early so that validateActivity runs only on a real change.
		if (isVisible()==value) return;
		super.setVisible(value);
		validateActivity();
	}

	public void startTouchListening() {
		getOnMotion().addListener(onMotionSignal);
	}

	public void stopTouchListening() {
		getOnMotion().removeListener(onMotionSignal);
	}

	@Override
	public void validate() {
		// Hidden tiles skip validation; their layout catches up when they are shown again.
		if (!isVisible()) return;
		super.validate();
	}
}
