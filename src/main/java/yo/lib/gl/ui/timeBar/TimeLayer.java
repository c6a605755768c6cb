/*
 * Draws the hour labels of a time bar, plus a live mark and an optional background stripe, all
 * placed through the host's time-to-x mapping. doLayout rebuilds the labels when the whole control
 * or its size is invalid, and repositions the live mark when it is flagged. Location, midnight,
 * clock-format and minute-timer events only set those invalidation flags. Labels are pooled by
 * index: layoutMarks resets the counters, each requestTxt claims the next field, and
 * hideExtraMarks hides fields past the final count. So every request must happen between that
 * reset and the hide.
 */
package yo.lib.gl.ui.timeBar;

import app.config2.DebugFlags;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatter;
import app.datetime.MidnightTicker;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.font.TextField;
import app.host2.WidgetHost;
import app.i18n.Localization;
import app.location.PendingUpdates;
import events.FontStyle;
import app.device.DeviceInfo;
import app.config2.Log2;
import kotlin.Unit;
import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.SizedDisplayObject;
import app.config2.Action;

public class TimeLayer extends UiControl {


	private TimeBar myHost;
	private ColorQuad myLiveMark;
	private DisplayObjectContainer myTxtContainer;
	private DisplayObjectContainer myTickContainer;
	private SizedDisplayObject myStripe;
	private MidnightTicker myDateChangeMonitor;
	/**
	 * Both sizes are multiplied by the UI scale. MAX_TIME_WIDTH is the width budget for one label.
	 * MIN_TIME_GAP is the minimal gap between labels on phones; other devices use 100 instead.
	 */
	public static final int MAX_TIME_WIDTH = 30;
	public static final int MIN_TIME_GAP = 12;
	private boolean myIsLiveMarkInvalid = false;
	/**
	 * Set in doLayout to -1 for right-to-left localization, which flips the side that half-width
	 * centering offsets go to before host.rtl maps them.
	 */
	private int myDirectionSign = 1;
	public FontStyle fontStyle;
	/**
	 * Number of text fields claimed in the current layout pass, which is also the index of the
	 * next one requestTxt hands out.
	 */
	private int myTxtCount = 0;
	private int myTickCount = 0;
	private PeriodicTimer myMinuteTimer;

	public TimeLayer(TimeBar host) {
		myHost = host;
		name = "timeLayer";
		myLiveMark = new ColorQuad();
		addChild(myLiveMark);
		myTxtContainer = new DisplayObjectContainer();
		addChild(myTxtContainer);
		myTickContainer = new DisplayObjectContainer();
		addChild(myTickContainer);

		// Each subscription made here is removed again in doDispose.
		myHost.getLocation().changeEvent.add(onLocationChange);

		myDateChangeMonitor = new MidnightTicker(myHost.getMoment());
		myDateChangeMonitor.dayChanged.add(onDateChange);

		ClockFormatter.changeEvent.add(onTimeFormatChange);

        myMinuteTimer = new PeriodicTimer(60000);
        myMinuteTimer.tickEvent.add(onMinuteTick);
        // The 60 s timer is started only if the moment is live when this control is constructed.
        validateMinuteTimer();

		invalidateLiveMark();
	}

	/**
	 * Surplus fields are hidden rather than removed, so later passes can reuse them by name.
	 */
	private void hideExtraMarks() {
		int length = myTxtCount;
		int count = myTxtContainer.getChildren().size();
		for(int i = length; i < count; i++) {
			DisplayObject txt = myTxtContainer.getChildAt(i);
			if(txt.isVisible()) txt.setVisible(false);
		}

		length = myTickCount;
		count = myTickContainer.getChildren().size();
		for(int i = length; i < count; i++) {
			DisplayObject tick = myTickContainer.getChildAt(i);
			if(tick.isVisible()) tick.setVisible(false);
		}
	}

	private void layoutDayMarks() {
		float scale = getStage().getUiManager().scale;

		DateFormatter formatter = ClockFormatter.getFormatter();
		long effectStart = myHost.getMoment().getLocalDay();
		for(int i = 0; i <5; i++) {
			// Marks fall every 6 hours, e.g. i = 2 gives 12 * 3600000 = 43,200,000 ms after the
			// local day start; i = 4 reaches 86,400,000, still within int range.
			long time = effectStart + 24/4*i*3600000;
			String s = formatter.format(time);

			// The label text is taken before the one-second step back, so the 12-hour form keeps
			// the formatter's midnight text; only the x position moves back inside the day.
			if(i == 4) {
				time -= 1000;
				if(formatter.is24Hour()) s = "24:00";
			}
			float x = myHost.getXForTime(time);
			TextField txt = requestTxt();
			txt.setText(s);
			txt.setX(myHost.rtl(x - myDirectionSign * txt.getWidth()/2));
			txt.setY(0);
		}

	}

	private void layoutMarks() {
        boolean today = myHost.getMoment().isToday();
		myTxtCount = 0;
		myTickCount = 0;
		// Today gets dense hourly labels, plus tomorrow's labels when the host shows them; any
		// other day gets the five fixed marks.
		if(today) {
			layoutTodayMarks();
			if(myHost.isTomorrowVisible()) layoutTomorrowMarks();
		}
		else layoutDayMarks();


		hideExtraMarks();
	}

	private void layoutTodayMarks() {
		float scale = getStage().getUiManager().scale;

		DateFormatter formatter = ClockFormatter.getFormatter();
        // This value serves as the current-time position (currentTimeX) and, once normalized, as
        // the day start for the hour grid.
        long todayStart = TimeUtils.getDayStart(myHost.getMoment().getTimeZone());
		long dayStart = TimeUtils.getNormalizedDayStart(todayStart);
		// The stripe extends 40 scaled units past each side margin.
		float pad = 40 * scale;
		if(myStripe != null) {
			myStripe.setX(myHost.sideMargin - pad);
			myStripe.setY(0);
			myStripe.setSize(getWidth() - 2 * myHost.sideMargin + pad * 2, getHeight() - 0.5f * scale);
		}

		float minGap = MIN_TIME_GAP * scale;
		float maxWidth = MAX_TIME_WIDTH * scale;
		if(!DeviceInfo.isPhone) minGap = 100 * scale;
		float minGapHalf = minGap /2;


		float currentTimeX = myHost.getXForTime(todayStart);

		TextField txt = requestTxt();
		long midnight = dayStart + 86400000L;
		float midnightX = myHost.getXForTime(midnight - 1000);
		// The midnight label is shown only when the current-time x is more than one label width
		// away from it.
		boolean isVisible = Math.abs(currentTimeX - midnightX) > maxWidth;
		txt.setVisible(isVisible);
		if(isVisible) {
			String s = formatter.is24Hour() ? "24:00" : "12 am";
			txt.setText(s);
			txt.setX(myHost.rtl(midnightX - myDirectionSign * maxWidth / 2));
		}

		float clockPixelWidth = maxWidth / 2;
		// Left bound of the nearest label already placed to the right; each candidate must end at
		// least minGap before it.
		float righX = midnightX - clockPixelWidth; // right label left bound

		float hourGap = 18 * scale; // Minimal distance between labels

		// Walks backwards from 23:00 (i = 1) to 00:00 (i = 24). It stops at the first label whose
		// left edge crosses half a gap from x = 0. A skipped candidate leaves righX unchanged.
		for(int i = 1; i<25; i++) {
			long time2 = dayStart + (24-i) * 3600000L;
			float x2 = myHost.getXForTime(time2);
			float leftX = x2 - clockPixelWidth;
			float rightX = x2 + clockPixelWidth;
			if(leftX < minGapHalf) break;
			if(rightX + minGap >= righX) continue;
			txt = requestTxt();

            String s = formatter.format(time2);
            if(time2 == midnight && formatter.is24Hour()) s ="24:00";

			txt.setText(s);
			// A label too close to the current-time x is moved one hour later. With scale 1 and a
			// 30 px label it needs more than 15 + 9 = 24 px. If it is still too close, or would
			// reach righX, it is hidden.
			boolean distanceOk = Math.abs(currentTimeX - x2) > txt.getWidth()/2 + hourGap/2;
			if(!distanceOk) {
				time2 = time2 + 3600000L;

				txt.setText(formatter.format(time2));
				x2 = myHost.getXForTime(time2);
				distanceOk = Math.abs(currentTimeX - x2) > txt.getWidth()/2 + hourGap/2 && x2 + clockPixelWidth < righX;

			}
			txt.setVisible(distanceOk);
			if(distanceOk) {
				txt.setX(myHost.rtl(x2 - myDirectionSign * txt.getWidth()/2));
				txt.setY(0);
			}

			righX = leftX;
		}


	}

	/**
	 * Runs only late in the day. For example, if the host needs 6 hours to fill the screen, it
	 * starts from hour 18.
	 */
	private void layoutTomorrowMarks() {
        float scale = getStage().getUiManager().scale;

        DateFormatter formatter = ClockFormatter.getFormatter();
        long todayStart = TimeUtils.getDayStart(myHost.getMoment().getTimeZone());
        float hours = TimeUtils.getHoursOfDay(todayStart);
        if(hours < 24 - myHost.getMinimalHoursToFillScreen()) return;

        long tomorrowStart = TimeUtils.getNormalizedDayStart(todayStart) + 86400000L;
        float tomorrowX = myHost.getXForTime(tomorrowStart) - myHost.sideMargin;
        float minGap = TimeLayer.MIN_TIME_GAP * scale;
        float maxWidth = MAX_TIME_WIDTH * scale;
        // The "Tomorrow" label starts a quarter gap after the day boundary, and the hour labels
        // after it must start beyond its right edge.
        tomorrowX += minGap / 4;

        TextField txt = requestTxt();
        txt.setText(Localization.translate("Tomorrow"));
        txt.setX(tomorrowX);

        float righX = txt.getX() + txt.getWidth();
        float width = getWidth();
        float timeEndX = width;
        // Hours run forward from tomorrow's start until x passes the layer width. Each placed
        // label pushes righX one label width plus a gap beyond its left edge.
        for(int i = 0; i<24; i++) {
            long time2 = tomorrowStart + i * 3600000L;
            float x2 = myHost.getXForTime(time2);
            if(x2 > timeEndX) break;
            float leftX = x2 - maxWidth/2;
            if(leftX <= righX) continue;
            txt = requestTxt();
            txt.setText(formatter.format(time2));
            txt.setX(myHost.rtl(x2 - myDirectionSign * txt.getWidth()/2));
            leftX = x2 - txt.getWidth()/2;

            txt.setY(0);

            righX = leftX + maxWidth + minGap;

        }
    }

	/**
	 * Ticks are pooled like text fields, named by index and created 2 scaled units square on first
	 * request.
	 */
	private ColorQuad requestTick() {
		String name = "tick_"+myTickCount;
		ColorQuad tick = (ColorQuad)myTickContainer.getChildByNameOrNull(name);
		if(tick == null) {
			tick = new ColorQuad();
			tick.name = name;
			float size = 2 * getStage().getUiManager().scale;
			tick.setSize(size, size);

			myTickContainer.addChild(tick);
		}
		tick.setAlpha(0.5f);
		tick.setVisible(true);

		myTickCount++;
		return tick;
	}

	/**
	 * A newly created field takes the current fontStyle, so fontStyle needs to be set before the
	 * first layout.
	 */
	private TextField requestTxt() {
		String name = "txt_"+myTxtCount;
		TextField txt = (TextField)myTxtContainer.getChildByNameOrNull(name);
		if(txt == null) {

			txt = new TextField(fontStyle);
			txt.name = name;
			myTxtContainer.addChild(txt);

		}
		txt.setAlpha(0.9f);
		txt.setVisible(true);

		myTxtCount++;
		return txt;
	}


	/**
	 * The stripe is fully transparent unless the host holds focus, in which case it takes the
	 * scheme's focusColor at full alpha. Callers need myStripe set.
	 */
	private void updateColor() {
		int color = 0xffffff;
		float a = 0;
		if(myHost.isFocusPartOfMe()) {
			color = getStage().getUiManager().getIntProperty("focusColor");
			a = 1;
		}
		myStripe.setColor(color);
		myStripe.setAlpha(a);
	}


	@Override
	protected void doDispose() {
		myHost.getLocation().changeEvent.remove(onLocationChange);
		myDateChangeMonitor.dayChanged.remove(onDateChange);
		myDateChangeMonitor.dispose();

		ClockFormatter.changeEvent.remove(onTimeFormatChange);
		myMinuteTimer.tickEvent.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}

	@Override
	protected void doLayout() {
		// The sign is set first because both label layout and live-mark placement read it.
		myDirectionSign = Localization.isRtl ? -1 : 1;

		if(isAllInvalid || isSizeInvalid) layoutMarks();

		if(isAllInvalid || isSizeInvalid || myIsLiveMarkInvalid) updateLiveMark();

		if(myStripe == null) return;
		updateColor();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Scheme changes are listened to only while this control is on a stage, since the UI
		// manager comes from the stage.
		getStage().getUiManager().getChangeEvent().add(onSchemeChange);
	}

	@Override
	protected void doStageRemoved() {
		getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
		super.doStageRemoved();
	}

	public DisplayObjectContainer getTxtContainer() {
		return myTxtContainer;
	}

	/**
	 * Lets the live mark be repositioned in doLayout without rebuilding the labels.
	 */
	public void invalidateLiveMark() {
		myIsLiveMarkInvalid = true;
		invalidate();
	}

	private void updateLiveMark() {
		long now = myHost.getMoment().getCurrentLocalTime();
		long todayStart = TimeUtils.getDayStart(myHost.getMoment().getTimeZone());

		long dayDiff = TimeUtils.getDayDiff(todayStart, now);
		// Visible only when the moment is not live and the day difference between the two times is
		// zero.
		boolean visible = dayDiff == 0 && !myHost.getMoment().isLive();
		myLiveMark.setVisible(visible);
		if(!visible) return;

		WidgetHost uiManager = getStage().getUiManager();

		float scale = uiManager.scale;

		int color = uiManager.getIntProperty("minorColor");
		float alpha = uiManager.getFloatProperty("alpha");
		myLiveMark.setColor(color);
		myLiveMark.setAlpha(alpha);

		float x = myHost.getXForTime(todayStart);
		myLiveMark.setX(myHost.rtl(x - myDirectionSign * myLiveMark.getWidth()/2));
		myLiveMark.setY(0);
		myLiveMark.setWidth(6 * scale);
		// Height comes from the stripe, so this needs setStripe to have been called.
		myLiveMark.setHeight(myStripe.getHeight() - 1 * scale);
	}

    public void setStripe(SizedDisplayObject stripe) {
		if(myStripe != null) {
			Log2.error("stripe already set");
			return;
		}

		// Inserting at index 0 keeps the stripe behind the live mark and the labels; a second
		// stripe is logged and ignored.
		addChildAt(stripe, 0);
		myStripe = stripe;

		invalidateAll();
	}

	private void validateMinuteTimer() {
        if(myHost.getMoment().isLive()) {
            myMinuteTimer.start();
        } else {
            myMinuteTimer.stop();
        }
    }

	private EventListener onTimeFormatChange = event -> {
		// Invalidation is posted through the thread controller rather than run inside the
		// formatter's event.
		getThreadController().post(new Action<Unit>() {
			@Override
			public Unit invoke() {
				invalidateAll();
				return null;
			}
		});
	};

    private EventListener onSchemeChange = event -> {
        updateColor();
    };


    private EventListener onLocationChange = event->{
        boolean allChanged = ((PendingUpdates)((ValueEvent) event).getValue()).allChanged;
        // Only a location update with all fields changed triggers a full relayout.
        if(allChanged) invalidateAll();
    };

    private EventListener onMinuteTick = event -> {
        invalidateLiveMark();
    };


    private EventListener onDateChange = e -> {
		invalidateAll();
	};
}
