package yo.lib.gl.ui.timeBar;

import android.view.KeyEvent;

import rs.lib.mp.event.Signal;

import app.datetime.MidnightTicker;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;

import app.config2.DebugFlags;

import app.host2.WidgetHost;

import app.gradient.InputEvent;

import app.i18n.Localization;

import app.location.LocationController;
import app.location.PendingUpdates;

import app.moment.MomentModel;

import app.device.DeviceInfo;
import app.config2.Log2;

import rs.lib.gl.ui.FocusManager;
import rs.lib.gl.ui.HighlightableComponent;
import rs.lib.gl.ui.SkinButton;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.PixiEvent;
import rs.lib.mp.time.Moment;

import yo.lib.mp.gl.core.CoreGlView;

/**
 * Horizontal bar that maps a day, and optionally tomorrow, onto x, with a cursor for the selected
 * moment; drag, tap or D-pad moves the moment, and times not after now snap back to live.
 */
public class TimeBar extends UiControl {
	/**
	 * Single press moves 30 minutes and a held key moves 60 (3600000 ms).
	 */
	private static final long KEY_PRESS_DELTA_MS = 1800000;
	private static final long KEY_SCROLL_DELTA_MS = 3600000;
	private HighlightableComponent mySeparatorSkin;
	private HighlightableComponent myTomorrowSkin;
	private HighlightableComponent myTodaySkin;
	private DisplayObject myMidnightSeparator;
	private MidnightTicker myDateChangeMonitor;
	private float myMinimalHoursToFillScreen = 15.0f;
	private float myMinTodayEndX = 0;
	public float gap = 8;
	private float myLight = -1f;
	public float sideMargin = 50;
	private boolean myIsDragged = false;
	private boolean myIsVerticalDragged = false;
	private Matrix2 myDragStartPoint;
	private long myDragStartLocalMs;
	private float myDragHourToXFactor = 1f;
	private EventListener<PixiEvent> onMotionSignal = new EventListener<PixiEvent>() {
		@Override
		public void onEvent(PixiEvent event) {
			PixiEvent e = event;
			// Unless a horizontal drag owns the gesture, the event keeps bubbling so parents can
			// still handle it.
			if (!myIsDragged){
				e.bubbles = true;
			}
			if (e.isPress()){
				onTouchBegan(e);
			}
			else if (e.isMove()) {
				onMove(e);
			}
			else if (e.isTouchEnd()){
				onTouchEnd(e);
			}
		}
		
	};
	private DisplayObject mySkin;
	private PeriodicTimer myLiveMinuteTimer;
	private MomentModel myMomentModel;
	private DisplayObjectContainer myContentContainer;
	private DisplayObjectContainer myContent;
	private TimeLayer myTimeLayer;
	private WeatherLayer myWeatherLayer;
	private TemperatureLayer myTemperatureLayer;
	private TimeBarCursor myCursor;
	private SkinButton myLimitedButton;
	private Moment myMoment;
	private int myLimitedDayCount = -1;
	private EventListener<Event> onSchemeChange = (Event event) -> {
		updateColor();	
	};
	private LocationController myLocation;
	private EventListener<Event> onMinuteTick = (Event event) -> {
		updateCursor();
		invalidateAll();
	};
	private EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTimeLayer.invalidateLiveMark();
			updateCursor();
		}
	};
	private EventListener<Event> onLocationChange = (Event event) -> {
		PendingUpdates pue = (PendingUpdates)((ValueEvent)event).getValue();
		if (pue.allChanged || pue.weatherChanged != null || pue.homeChanged || pue.switchedChanged || pue.infoChanged) {
			invalidateAll();
		}
	};
	private EventListener<Object> onDateChange = new EventListener<Object>() {
		@Override
		public void onEvent(Object event) {
			updateCursor();
			myTimeLayer.invalidate();
			myTemperatureLayer.invalidate();
			myWeatherLayer.invalidate();
			myMoment.clearDayStart();
			invalidateAll();
		}
	};
	private EventListener<Event> onDebugGmtChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// The refresh is posted through the thread controller, not run in the GMT-change
			// dispatch.
			TimeBar.this.getThreadController().post(()->{
				TimeBar.this.myMoment.clearDayStart();
				TimeBar.this.updateCursor();
				TimeBar.this.myTimeLayer.invalidateLiveMark();
			});
		}
	};
	private EventListener<Object> onKey = (Object __e) -> {
		InputEvent e = (InputEvent)__e;
		int key = e.getKeyCode();
		int action = e.getAction();
		// Key-up is ignored so one press moves only once; ACTION_MULTIPLE covers repeated presses.
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) return;
		if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
			onLeft(e);
			e.consumed = true;
		}
		else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) {
			onRight(e);
			e.consumed = true;
		}
	};
	private boolean myIsFocusKeyListened = false;
	private float myTomorrowGapWidth;
	private boolean myIsTomorrowVisible = false;
	private long myCurrentTime;
	public Signal onDragFinish;
	
	public TimeBar(LocationController location, MomentModel momentModel) {
		name = "TimeBar";
		supportsRtl = true;
		myLocation = location;
		myMomentModel = momentModel;
		myMoment = new Moment();
		setInteractive(true);
		setFocusable(true);
		
		// 60000 ms tick refreshes the cursor and layers once a minute while live.
		myLiveMinuteTimer = new PeriodicTimer(60000);
		myLiveMinuteTimer.onTick.add(onMinuteTick);

		myContentContainer = new DisplayObjectContainer();
		myContent = new DisplayObjectContainer();
		myContentContainer.addChild(myContent);
		addChild(myContentContainer);
		
		myTimeLayer = new TimeLayer(this);
		myContent.addChild(myTimeLayer);
		
		myWeatherLayer = new WeatherLayer(this);
		myContent.addChild(myWeatherLayer);

		myTemperatureLayer = new TemperatureLayer(this);
		myContent.addChild(myTemperatureLayer);
		
		myCursor = new TimeBarCursor(this);
		myContent.addChild(myCursor);
		
		startTouchListening();
		validateMinuteTimer();
		
		onDragFinish = new Signal<>();
	}

	private SkinButton createLimitedButton() {
		float ds = getStage().getUiManager().scale;
		SkinButton b = new SkinButton();
		b.setEnabled(false);
		b.name = "yo-transparent-button";
		b.getOrCreateLabel().setText(Localization.translate("Weather forecast is limited"));
		TextureAtlas uiTextureAtlas = CoreGlView.getThreadInstance().uiAtlas;
		TextureQuad icon = new TextureQuad(uiTextureAtlas.findFrame("lock"));
		icon.setAlpha(0.2f);
		b.setIcon(icon);
		b.setRotateOnPress(5 * ds);
		b.setAlignment(SkinButton.ALIGN_RIGHT);
		return b;
	}
	
	private DisplayObject createMidnightSeparator() {
		DisplayObjectContainer container = new DisplayObjectContainer();
		
		float w = 2.5f * getStage().getUiManager().scale;
		float h = getHeight();
		
		// Five dashes over the height, each slot 2/3 dash and 1/3 gap, started half a gap down.
		// With h = 60: slot 12, dash 8, gap 4, first y 2.
		float glueSize = h/5;
		int glueHeight = (int)(glueSize * 2f / 3);
		int gap = (int)(glueSize * 1f / 3);
		int dy = gap / 2;
		for (int i = 0; i < 5; i++) {
			ColorQuad glue = new ColorQuad();
			glue.setWidth(w);
			glue.setHeight(glueHeight);
			glue.setColor(0xffffff);
			glue.setY(dy);
			dy += glueHeight + gap;
			container.addChild(glue);
		}
		// Pivot at bottom centre, so setY(getHeight()) in doLayout places it on the bar's bottom
		// edge.
		container.setPivotX(w / 2);
		container.setPivotY(h);
		return container;
	}
	
	/**
	 * Pixels per hour used to turn a drag distance into time. At the day start the scale covers at
	 * least myMinimalHoursToFillScreen hours: width 1000, margin 50, 20:00 gives 900 / 15 = 60;
	 * 06:00 gives 900 / 18 = 50.
	 */
	private float findDayHourToXFactor() {
		if (!myMoment.isAtDayStart()) return (getWidth() - sideMargin * 2) / 24f;
		float h = TimeUtils.getHourOfDay(TimeUtils.getLocalNow(myMoment.getTimeZone()));
		float hours24 = myMinimalHoursToFillScreen;
		if (24 - h > hours24) hours24 = 24 - h;
		float dayWidth = (getWidth() - sideMargin * 2) / hours24;
		return dayWidth;
	}
	
	private float findTomorrowHourToXFactor() {
		float dayWidth = (getWidth() - sideMargin * 2) / 24;
		return dayWidth;
	}
	
	private void onLeft(InputEvent event) {
		long now = TimeUtils.getLocalNow(myMoment.getTimeZone());
		long deltaMs = KEY_PRESS_DELTA_MS;
		if (event.getRepeatCount() != 0) {
			deltaMs = KEY_SCROLL_DELTA_MS;
		}
		long moveToMs = myMoment.getLocalTimeMs() - deltaMs;
		// Moving left stops at now. From live, a first press hands focus to the left neighbour;
		// otherwise the moment snaps to live.
		if (moveToMs > now) {
			myMoment.setLocalTimeMs(moveToMs);
		}
		else{
			if (myMoment.isLive() && event.getRepeatCount() == 0) {
				((FocusManager) getStage().getUiManager().getController()).focusPrevious();
			}
			else {
				myMoment.setLive();
			}
		}
	}
	/**
	 * Moves the whole day/time
	 */
	private void onMove(PixiEvent e) {
		boolean rtl = supportsRtl && Localization.isRtl;
		Matrix2 point = new Matrix2(e.getLocalX(), e.getLocalY());
		globalToLocal(point, point);
		if (myDragStartPoint == null) return;
		float dx = point.x - myDragStartPoint.x;
		// In RTL x grows toward the past, so the offset is mirrored.
		if (rtl) {
			dx = -dx;
		}
		// A gesture cancelled before the drag begins is treated as vertical and cannot turn into a
		// time drag.
		if (!myIsDragged && e.isCancelled()){
			myIsVerticalDragged = true;
		}
		float w = getWidth();
		if (!myIsDragged && !myIsVerticalDragged && e.isCaptured()) {
			myIsDragged = true;
			// The drag restarts from the time under the finger when capture happens, so the jump
			// made before capture is dropped.
			myDragStartLocalMs = getTimeForX(rtl(point.x));
		}
		if (!myIsDragged) return;
		// Pixels to hours to ms: dx 120 at 60 px per hour is 2h, 7200000 ms.
		long diff = (long)(dx / myDragHourToXFactor * 3600000);
		long timeMs = myDragStartLocalMs + diff;
		Log2.log("dx=" + dx + ", localMs, hours=" + (timeMs % 86400000L / 3600000f) );
		// Moments not after the touch-start time become live, so a drag cannot select the past.
		if (timeMs > myCurrentTime){
			getMoment().setLocalTimeMs(timeMs);
		}
		else{
			getMoment().setLive();
		}
		getMoment().notifyChanged();

	}

	private void onRight(InputEvent event) {
		long deltaMs = KEY_PRESS_DELTA_MS;
		if (event.getRepeatCount() != 0) {
			deltaMs = KEY_SCROLL_DELTA_MS;
		}
		myMoment.setLocalTimeMs(myMoment.getLocalTimeMs() + deltaMs);
	}

	private void onTouchBegan(PixiEvent e) {
		boolean rtl = supportsRtl && Localization.isRtl;
		// Each press starts a new gesture with both drag locks cleared.
		myIsDragged = false;
		myIsVerticalDragged = false;
		Matrix2 point = new Matrix2(e.getLocalX(), e.getLocalY());
		globalToLocal(point, point);
		myDragStartPoint = point; 
		// Now is captured once per gesture so the live threshold stays fixed while dragging.
		myCurrentTime = TimeUtils.getLocalNow(getMoment().getTimeZone());
		myDragStartLocalMs = getTimeForX(rtl(myDragStartPoint.x));
		myDragHourToXFactor = findDayHourToXFactor();
	}

	private void onTouchEnd(PixiEvent e) {
		boolean rtl = supportsRtl && Localization.isRtl;
		if (e.getType() == 3) {
			return;
		}
		if (myDragStartPoint == null) return;
		Matrix2 point = new Matrix2(e.getLocalX(), e.getLocalY());
		globalToLocal(point, point);
		if (!myIsDragged && !myIsVerticalDragged) {
			float w = getWidth() - sideMargin * 2;
			float dx = point.x - myDragStartPoint.x;
			// In RTL x grows toward the past, so the offset is mirrored.
			if (rtl) {
				dx = -dx;
			}

			// A tap offset is scaled over a full day: dx 90 over w 900 is 0.1 day, 8640000 ms.
			long dt = (long)((dx / w) * 86400000f);
			long timeMs = myDragStartLocalMs + dt;
			if(timeMs > myCurrentTime){
				getMoment().setLocalTimeMs(timeMs);
			}
			else{
				getMoment().setLive();
			}
			getMoment().notifyChanged();
		}
		// Gesture state is cleared and onDragFinish fires even when only a drag ended.
		myIsDragged = false;
		myIsVerticalDragged = false;
		myDragStartPoint = null;
		onDragFinish.dispatch(null);
		
	}

	private void updateColor() {
		if(getStage() == null){
			return;
		}
		WidgetHost uiManager = getStage().getUiManager();
		int minorColor = uiManager.getIntProperty("minorColor");
		float alpha = uiManager.getFloatProperty("alpha");
		myTemperatureLayer.setColor(minorColor);
		myTemperatureLayer.setAlpha(alpha);
		myWeatherLayer.setColor(0xffffff);
		myWeatherLayer.setAlpha(alpha);
		DisplayObject container = myTimeLayer.getTxtContainer();
		container.setColorLight(isFocusPartOfMe() ? 0xffffff : minorColor);
		container.setAlpha(isFocusPartOfMe() ? 1f : alpha);
		if (myMidnightSeparator != null) {
			myMidnightSeparator.setColor(minorColor);
			myMidnightSeparator.setAlpha(alpha);
		}
	}

	/**
	 * Updates the cursor state and position
	 */
	private void updateCursor() {
		// The minute timer also ticks off stage; doStageAdded lays the bar out, cursor included.
		if (getStage() == null) {
			return;
		}
		float ds = getStage().getUiManager().scale;
		myCursor.setLive(myMoment.isLive());
		myCursor.validate();
		float x = getXForTime(myMoment.getCurrentLocalTime());
		// Floored to a whole pixel, then mirrored for RTL.
		myCursor.setX(rtl((float)Math.floor(x)));
		float y = (float) Math.floor(myTimeLayer.getY() + myTimeLayer.getHeight() / 2);
		myCursor.setY(y - 1 * ds);
	}

	private void updateFocusKeyListener() {
		if (getStage() == null) return;
		boolean b = isFocusPartOfMe();
		// Stops onKey being added twice or removed when it is not registered.
		if (myIsFocusKeyListened == b) return;
		myIsFocusKeyListened = b;
		if (myIsFocusKeyListened) {
			getStage().getOnKey().add(onKey);
		}
		else {
			getStage().getOnKey().remove(onKey);
		}
	}

	private void validateMinuteTimer() {
		if (myMoment.isLive()) {
			myLiveMinuteTimer.start();
		}
		else {
			myLiveMinuteTimer.stop();
		}
	}

	public void afterCursorFocused(boolean value) {
		updateFocusKeyListener();
		myTimeLayer.invalidate();
		updateColor();
	}

	@Override
	protected void doDispose() {
		// The cursor may already be disposed, e.g. through the display tree.
		if (!myCursor.isDisposed()){
			myCursor.dispose();
		}
		myCursor = null;

		myLiveMinuteTimer.onTick.remove(onMinuteTick);
		myLiveMinuteTimer.stop();
		myLiveMinuteTimer = null;
		stopTouchListening();
		myMoment = null;
		myLocation = null;
	}

	@Override
	protected void doInit() {
		super.doInit();
		WidgetHost uiManager = getStage().getUiManager();
		uiManager.getFontStyles();
		// Each insert goes to index 0, so the separator ends up below tomorrow, which is below
		// today. All three skins must be set before init.
		myContent.addChildAt(myTodaySkin, 0);
		myContent.addChildAt(myTomorrowSkin, 0);
		myContent.addChildAt(mySeparatorSkin, 0);
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		float ds = getStage().getUiManager().scale;
		// Refreshed before the early return because getXForTime and getTimeForX read it on every
		// call.
		myTomorrowGapWidth = 12 * ds;
		if (!(isAllInvalid || isSizeInvalid)) return;
		if (mySkin != null) {
			DisplayObjectUtils.INSTANCE.setSizedSize(mySkin, getWidth(), getHeight());
		}
		myMinTodayEndX = 80 * ds;
		float layerDy = 2 * ds;
		boolean hires = DeviceInfo.isHires;
		myWeatherLayer.setWidth(getWidth());
		myWeatherLayer.validate();
		myWeatherLayer.setX(0);
		myWeatherLayer.setY((float)Math.floor(layerDy));
		
		myTimeLayer.setWidth(getWidth());
		myTimeLayer.validate();
		myTimeLayer.setX(0);
		myTimeLayer.setY((float)Math.floor((getHeight() - myTimeLayer.getHeight())));
		
		myTemperatureLayer.setWidth(getWidth());
		myTemperatureLayer.apply();
		myTemperatureLayer.setX(0);
		myTemperatureLayer.setY((float)Math.floor(myTimeLayer.getY() - myTemperatureLayer.getHeight() + layerDy));
		
		long currentTime = myMoment.getCurrentLocalTime();
		long now = TimeUtils.getLocalNow(myMoment.getTimeZone());
		// -1 disables the limit; otherwise days at or beyond the count from today show the limited
		// button.
		boolean islimited = myLimitedDayCount != -1 && (TimeUtils.dayDifference(currentTime, now) >= myLimitedDayCount);
		
		int todayWidth = (int)getWidth();
		
		mySeparatorSkin.setVisible(false);
		
		myTomorrowSkin.setVisible(myMoment.isAtDayStart() && myIsTomorrowVisible);
		if (myMoment.isAtDayStart() && myIsTomorrowVisible) {
			if (myMidnightSeparator == null) {
				myMidnightSeparator = createMidnightSeparator();
				myContent.addChild(myMidnightSeparator);
			}
			myMidnightSeparator.setVisible(false);
			
			long midnight = TimeUtils.getDayStart(now);
			midnight += 86400000L;
			float midnightX = getXForTime(midnight);
			// Today's skin ends one gap before tomorrow's left margin.
			todayWidth = (int)(midnightX - sideMargin - myTomorrowGapWidth);
			myMidnightSeparator.setX(midnightX - sideMargin - myTomorrowGapWidth / 2);
			myMidnightSeparator.setY(getHeight());
			
			float separatorWidth = getWidth();
			float separatorX = 0;
			mySeparatorSkin.setX(separatorX);
			DisplayObjectUtils.INSTANCE.setSizedSize(mySeparatorSkin, separatorWidth, getHeight());
			// Tomorrow's skin is hidden when midnight falls past the right edge.
			myTomorrowSkin.setVisible(midnightX - sideMargin < getWidth());
			float tomorrowX = (int)(midnightX - sideMargin);
			myTomorrowSkin.setX(tomorrowX);
			float tomorrowY = 4 * ds;
			myTomorrowSkin.setY(tomorrowY);
			DisplayObjectUtils.INSTANCE.setSizedSize(myTomorrowSkin, getWidth() - tomorrowX + 32 * ds, getHeight() - tomorrowY);
		}
		else {
			if (myMidnightSeparator != null) {
				myMidnightSeparator.setVisible(false);
			}
		}
		
		DisplayObjectUtils.INSTANCE.setSizedSize(myTodaySkin, todayWidth, getHeight());
		
		if (islimited){
			if(myLimitedButton == null){
				myLimitedButton = createLimitedButton();
				addChild(myLimitedButton);
			}
			myLimitedButton.validate();
			myLimitedButton.setX(getWidth() / 2 - myLimitedButton.getWidth() / 2);
			myLimitedButton.setY((myTemperatureLayer.getY() + myTemperatureLayer.getHeight()) / 2 - myLimitedButton.getHeight() / 2);
		}
		if (myLimitedButton != null){
			myLimitedButton.setVisible(islimited);
		}
	
		updateCursor();

	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		WidgetHost stageController = getStage().getUiManager();
		stageController.getChangeEvent().add(onSchemeChange);
		
		myDateChangeMonitor = new MidnightTicker(myMoment);
		myDateChangeMonitor.dayChanged.add(onDateChange);
		myMoment.onChange.add(onMomentChange);
		myLocation.changeEvent.add(onLocationChange);
		if (DebugFlags.enabled){
			TimeUtils.onGmtChange.add(onDebugGmtChange);
		}
		updateFocusKeyListener();
		updateColor();
	}

	@Override
	protected void doStageRemoved() {
		getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
		// The key listener must leave with the stage, or it keeps receiving keys from the old
		// stage.
		if (myIsFocusKeyListened) {
			getStage().getOnKey().remove(onKey);
			myIsFocusKeyListened = false;
		}
		myDateChangeMonitor.dayChanged.remove(onDateChange);
		myDateChangeMonitor.dispose();
		myDateChangeMonitor = null;
		myMoment.onChange.remove(onMomentChange);
		if (DebugFlags.enabled){
			TimeUtils.onGmtChange.remove(onDebugGmtChange);
		}
		myLocation.changeEvent.remove(onLocationChange);
		super.doStageRemoved();
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}
	
	/**
	 * Same split as getXForTime. At 20:00 with 15 hours and 900 px available it returns 900 * 4 /
	 * 15 = 240.
	 */
	public float getDayWidth() {
		Moment moment_ = getMoment();
		if (!moment_.isAtDayStart()){
			return (int)((getWidth() - sideMargin * 2));
		}
		long time = TimeUtils.getLocalNow(moment_.getTimeZone());
		float h = TimeUtils.getHourOfDay(time);
		if(h < 24 - myMinimalHoursToFillScreen){
			return (int)((getWidth() - sideMargin * 2));
		}
		else {
			return (int)((getWidth() - sideMargin * 2) * (24 - h) / myMinimalHoursToFillScreen);
		}
	}
	
	public int getLimitedDayCount() {
		return myLimitedDayCount;
	}
	
	public LocationController getLocation() {
		return myLocation;
	}
	
	public float getMinimalHoursToFillScreen() {
		return myMinimalHoursToFillScreen;
	}
	
	public Moment getMoment() {
		return myMoment;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}
	
	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	/**
	 * Inverse of getXForTime and uses the same branches, so changes to one must be mirrored in the
	 * other. The result is local milliseconds.
	 */
	public long getTimeForX(float px) {
		Moment moment_ = getMoment();
		long now = TimeUtils.getLocalNow(moment_.getTimeZone());
		long startOfDay = moment_.getLocalDay();
		float dayWidth = getDayWidth();
		long time;
		// Whole-day mode: with width 1000 and sideMargin 50, px 275 gives startOfDay + 225 *
		// 86400000 / 900 = startOfDay + 6h.
		if (!moment_.isAtDayStart()) {
			time = (long)(startOfDay + (px - sideMargin) * 86400000f / dayWidth);
		}
		else {
			float now_h = TimeUtils.getHourOfDay(now);
			// Enough of today is left to fill the bar, so x spans from now to midnight. At 06:00
			// px 500 gives now + 18 * 450 / 900 h = now + 9h.
			if (now_h < 24 - myMinimalHoursToFillScreen) {
				time = (long)(now + (24 - now_h) * (px - sideMargin) / dayWidth * 3600000);
			}
			else {
				float totalWidth = getWidth() - 2 * sideMargin;
				dayWidth = totalWidth / myMinimalHoursToFillScreen;
				float x24 = dayWidth * (24 - now_h);
				float todayEndX = sideMargin + x24;
				// Keeps at least myMinTodayEndX pixels for today even a few minutes before
				// midnight.
				if (todayEndX < myMinTodayEndX) todayEndX = myMinTodayEndX;
				
				float todayStartX = myIsTomorrowVisible ? todayEndX - x24 : getWidth() - sideMargin - x24;
				if (px < todayEndX || !myIsTomorrowVisible) {
					time = (long)(now + (px - todayStartX) * 3600000f / dayWidth);
				}
				else {
					// Taps in the gap between today's end and tomorrow's start map to exactly
					// tomorrow's midnight.
					float tomorrowStartX = todayEndX + sideMargin + myTomorrowGapWidth + sideMargin;
					if (px < tomorrowStartX) {
						time = startOfDay + 86400000L;
					}
					else {
						dayWidth = findTomorrowHourToXFactor();
						time = (long)(startOfDay + ((px - tomorrowStartX) / dayWidth + 24) * 3600000f);

					}
				}
			}
		}
		return time;
	}
	
	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}
	
	public WeatherLayer getWeatherLayer() {
		return myWeatherLayer;
	}

	/**
	 * Returns x coordinate for the given time
	 */
	public float getXForTime(long millis) {
		Moment moment_ = getMoment();
		float result;
		if(!moment_.isAtDayStart()){
			float t = (millis - moment_.getLocalDay()) / 3600000f;
			result = sideMargin + (getWidth() - sideMargin * 2) * (t / 24);
		}
		else{
			long now = TimeUtils.getLocalNow(moment_.getTimeZone());
			long todayMidnight = TimeUtils.getDayStart(now);
			float h = TimeUtils.getHourOfDay(now);
			float dh = (millis - now) / 3600000f;
			// Today alone fills the bar; every time from tomorrow on is placed past the right
			// edge, out of view.
			if (h < 24 - myMinimalHoursToFillScreen) {
				if (millis < todayMidnight + 86400000L) {
					result = sideMargin + dh / (24 - h) * (getWidth() - sideMargin * 2);
				}
				else {
					result = getWidth() + sideMargin * 2 + myTomorrowGapWidth;
				}
			}
			else {
				// Late in the day one hour is totalWidth / myMinimalHoursToFillScreen wide: 900 /
				// 15 = 60 px, so at 20:00 today takes 4 * 60 = 240 px.
				float totalWidth = getWidth() - 2 * sideMargin;
				float dayWidth = totalWidth / myMinimalHoursToFillScreen;
				float x24 = dayWidth * (24 - h);
				float todayEndX = sideMargin + x24;
				if (todayEndX < myMinTodayEndX) todayEndX = myMinTodayEndX;
				
				float todayStartX = myIsTomorrowVisible ? todayEndX - x24 : getWidth() - sideMargin - x24;
				if (millis < todayMidnight + 86400000L || !myIsTomorrowVisible) {
					result = todayStartX + dh * dayWidth;
				}
				else {
					dayWidth = findTomorrowHourToXFactor();
					// Tomorrow starts after today's end, two margins and the gap, and uses the
					// 24-hour scale of findTomorrowHourToXFactor.
					result = (todayEndX + sideMargin * 2 + myTomorrowGapWidth + (dh - (24 - h)) * dayWidth);
				}
			}
		}
		return result;
	}

	@Override
	public void invalidateAll() {
		// The layers are null until the constructor creates them.
		if (myWeatherLayer != null){
			myWeatherLayer.invalidateAll();
			myTemperatureLayer.invalidateAll();
			myTimeLayer.invalidateAll();
		}
		super.invalidateAll();
	}

	public boolean isTomorrowVisible() {
		return myIsTomorrowVisible;
	}
	
	public float rtl(float x) {
		boolean rtl = supportsRtl && Localization.isRtl;
		if (!rtl) return x;
		return getWidth() - x;
	}

	@Override
	public void setFocused(boolean b) {
		// Nothing is done when the focus state is unchanged.
		if (_isFocused == b) return;
		myCursor.setFocused(b);
		myTimeLayer.invalidate();
		updateFocusKeyListener();
	}

	public void setLight(int value) {
		// The int value is compared with the float field, whose -1 start makes the first call
		// always apply.
		if (myLight == value) return;
		myLight = value;
		updateColor();
	}

	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount == value) return;
		myLimitedDayCount = value;
		invalidateAll();
	}

	public void setMinimalHoursToFillScreen(float value) {
		if(myMinimalHoursToFillScreen == value) return;
		
		myMinimalHoursToFillScreen = value;
		invalidateAll();
	}

	public void setSeparatorSkin(HighlightableComponent value) {
		mySeparatorSkin = value;
	}

	public void setSkin(DisplayObject value) {
		if (mySkin == value) return;
		if (mySkin != null) {
			myContent.removeChild(mySkin);
		}
		mySkin = value;
		if(mySkin != null){
			myContent.addChildAt(mySkin, 0);
		}
	}
	
	public void setTodaySkin(HighlightableComponent value) {
		myTodaySkin = value;
	}

	public void setTomorrowSkin(HighlightableComponent value) {
		myTomorrowSkin = value;
	}

	public void setTomrrowVisible(boolean value) {
		if (myIsTomorrowVisible == value) return;
		myIsTomorrowVisible = value;
		invalidateAll();
	}

	public void startTouchListening() {
		getOnMotion().add(onMotionSignal);
	}

	public void stopTouchListening() {
		getOnMotion().remove(onMotionSignal);
	}
}
