/*
 * Shows a clock built from an hours field, a colon that blinks, a minutes field, an optional am/pm
 * suffix and an optional date line, all read from a Moment. Attaching to a stage subscribes to the
 * moment, the clock format, host scheme changes and, in debug builds, GMT changes. The first
 * attach also creates the text fields, and then validateTickTimer and update run. While the moment
 * is live, a one-second tick timer redraws the clock and rechecks the blink, and a 16 ms timer
 * spins the colon during second 59. update sets the texts and colors and then forces doLayout,
 * which centres the colon with hours to its left and minutes to its right.
 */
package yo.lib.gl.ui;

import app.config2.DebugFlags;
import app.datetime.ClockFormatter;
import app.datetime.DateFormatUtils;
import app.datetime.DateFormatter;
import app.datetime.PeriodicTimer;
import app.datetime.TimeUtils;
import app.display.Shadow;
import app.font.TextField;
import app.host2.WidgetFonts;
import app.host2.WidgetHost;
import app.i18n.DayMonthNames;
import app.i18n.Localization;

import events.FontStyle;

import java.util.Locale;
import java.util.Vector;

import kotlin.Unit;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.ColorQuad;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.mp.time.Moment;

import kotlin.jvm.functions.Function0;

public class TimeLabel extends UiControl {
	/**
	 * When true, doInit adds a red ColorQuad and doLayout sizes it to 200 wide at the label's full
	 * height.
	 */
	private static boolean SHOW_DEBUG_QUAD = false;
	public boolean showAmpm = true;
	/**
	 * With EXPAND, layout subtracts the am/pm width so the colon shifts left; with APPEND the
	 * colon sits at half the width.
	 */
	public static int AMPM_STYLE_EXPAND = 0;
	public static int AMPM_STYLE_APPEND = 1;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	private Moment myMoment;
	private PeriodicTimer myTickTimer;
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private TextField myAmpmTxt;
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;
	private TextField myDateTxt;
	private boolean myAnimateColumn = true;
	private PeriodicTimer myTimer;
	private long myAnimateStartMs;
	private ColorQuad myDebugQuad;
	/**
	 * Fired every 1000 ms by myTickTimer, so each second redraws the clock and resets the colon
	 * state for that second.
	 */
	private EventListener<Event> tick = (e) -> {
		update();
		validateTickTimer();
	};

	/**
	 * Rotation is elapsed seconds times 2π, one full turn per second; 250 ms after the spin starts
	 * it is at π/2.
	 */
	private EventListener<Event> tickAnimate = new EventListener<Event>() {
		public void onEvent(Event e) {
			double duration = (System.currentTimeMillis() - myAnimateStartMs) / 1000.0f;
			myColumnTxt.setRotation((float) ((float) duration * 2 * Math.PI));
		}
	};

	/**
	 * Format changes are posted through the thread controller instead of redrawing inside the
	 * event.
	 */
	private EventListener<Event> onTimeFormatChange = (e) -> getThreadController().post(new Function0<Unit>() {
		public Unit invoke() {
			update();
			return null;
		}
	});

	private EventListener<Event> onDebugGmtChange = (e) -> getThreadController().runLater(() -> update());

	private EventListener<Event> onMomentChange = (e) -> {
		update();
		validateTickTimer();
	};

	private EventListener<Event> onSchemeChange = (e) -> updateTextColor();

	/**
	 * The tick timer is created here but only starts in validateTickTimer.
	 */
	public TimeLabel(Moment moment) {
		myMoment = moment;
		myTickTimer = new PeriodicTimer(1000);
	}

	// On odd seconds the column is hidden, except at second 59 where it spins instead.
	private void updateColumn(int ss, boolean noBlink) {
		boolean isHidden = ss % 2 != 0 && !noBlink;
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		// Every call stops the spin first, so a spin started at second 59 ends at the next tick.
		myTimer.stop();
		if (isHidden) {
			if (ss == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			}
			else {
				myColumnTxt.setVisible(false);
			}
		}
	}

	private void updateFontStyles () {
		WidgetFonts fs = getStage().getUiManager().getFontStyles();
		FontStyle timeStyle = fs.getTimeFontStyle();
		FontStyle ampmStyle = fs.getAmpmFontStyle();
		// The medium style is used only when the date is visible and medium size is set, and am/pm
		// then shares it.
		if (myIsDateVisible && myIsMediumTimeSize) {
			timeStyle = fs.getMediumFontStyle();
			ampmStyle = timeStyle;
		} 
		myLeftTxt.setStyle(timeStyle);
		myColumnTxt.setStyle(timeStyle);
		myRightTxt.setStyle(timeStyle);
		myAmpmTxt.setStyle(ampmStyle);
	}

	private void updateTextColor() {
		WidgetHost host = getStage().getUiManager();
		int color = host.getIntProperty("color");
		// A color of -1 or a NaN alpha from the host leaves the fields unchanged; the date field
		// is checked because update creates it lazily.
		if (color != -1) {
			myLeftTxt.setColor(color);
			myColumnTxt.setColor(color);
			myRightTxt.setColor(color);
			myAmpmTxt.setColor(color);
			if (myDateTxt != null) {
				this.myDateTxt.setColor(color);
			}
		}
		float alpha = host.getFloatProperty("alpha");
		if (!Float.isNaN(alpha)) {
			myLeftTxt.setAlpha(alpha);
			myColumnTxt.setAlpha(alpha);
			myRightTxt.setAlpha(alpha);
			myAmpmTxt.setAlpha(alpha);
			if (myDateTxt != null) {
				myDateTxt.setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Blinking runs only when the moment is live, time is not frozen and animation is on;
	 * otherwise the colon stays shown and the tick timer stays stopped.
	 */
	private void validateTickTimer() {
		myTickTimer.stop();
		boolean dynamic = myMoment.isLive() && (!DebugFlags.freezeTime) && myAnimateColumn;
		long timeMs = myMoment.getCurrentLocalTime();
		// For example, 125300 ms gives 5300 and then second 5, which is odd, so the colon is
		// hidden.
		int ss = (int) Math.floor(timeMs % 60000 / 1000);
		updateColumn(ss, !dynamic);
		if (!dynamic) {
			return;
		}
		myTickTimer.start();
	}

	@Override
	protected void doInit() {
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad = new ColorQuad();
			myDebugQuad.setColor(0xffff0000);
			addChild(myDebugQuad);
		}
		
		myTimer = new PeriodicTimer(16);
		myTimer.onTick.add(tickAnimate);
	}

	protected void doLayout() {
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad.setSize(200, getHeight());
		}
		
		// Without a stage the text fields may not exist yet, since doStageAdded creates them.
		if (getStage() == null) return;
		
		// h is the content height, the time row plus the date line when shown; an explicit height
		// replaces the outer height and the content is centred in it.
		int h = 0;
		h += myLeftTxt.getHeight();
		if (myIsDateVisible) {
			h += myDateTxt.getHeight();
		}
		int height = h;
		if (!Float.isNaN(explicitHeight)) {
			height = (int)explicitHeight;
		}
		TextField ct = this.myColumnTxt;
		float ss = this.myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND ? this.myAmpmTxt.getWidth() : 0;
		// a is 1/51 of the colon height and b = 2a is the gap used around am/pm; a colon 102 high
		// gives a = 2 and b = 4.
		float a = ct.getHeight() / 51;
		float b = a * 2;
		float width2 = ct.getWidth() / 2;
		float center = a * 0;

		// The pivot is the horizontal centre, 4a below the vertical middle, so tickAnimate rotates
		// the colon about that point.
		ct.setPivotX((float) Math.floor(width2));
		ct.setPivotY((float) Math.floor(4 * a + ct.getHeight() / 2));

		float x;
		// With EXPAND, width 300, am/pm width 40 and b = 4 give x = (300 - 40 - 4) / 2 = 128.
		if (ampmStyle == AMPM_STYLE_EXPAND) {
			x = (actualWidth - ss - b) / 2;
		} 
		else {
			x = actualWidth / 2;
		}
		
		// y is the midline of the time row: the top of the centred content block plus half the
		// time height.
		float y = height / 2.0f - h / 2 + this.myLeftTxt.getHeight() / 2;
		
		ct.setX((float) Math.floor(x));
		ct.setY((float) Math.floor(y));
		// The hours end and the minutes begin half a colon width either side of x.
		this.myLeftTxt.setX((float) Math.floor(x - this.myLeftTxt.getWidth() - width2 - center));
		this.myLeftTxt.setY((float) Math.floor(y));
		this.myLeftTxt.setPivotY((float) Math.floor(ct.getHeight() / 2));
		this.myRightTxt.setX((float) Math.floor(x + width2 + center));
		this.myRightTxt.setY((float) Math.floor(y));
		this.myRightTxt.setPivotY((float) Math.floor(ct.getHeight() / 2));
		this.myAmpmTxt.getHeight();
		TextureQuad dt = null;
		Vector<TextureQuad> rv = this.myAmpmTxt.getGlyphs();
		if (rv.size() != 0) {
			dt = rv.get(0);
			float h2 = dt.getY() + dt.getHeight();
		}
		this.myAmpmTxt.setX((int) Math.floor(this.myRightTxt.getX() + this.myRightTxt.getWidth() + b));
		// The am/pm top aligns with the content block top and is lowered by b unless the time uses
		// medium size.
		float ampmY = height / 2 - h / 2;
		if (!myIsMediumTimeSize) {
			ampmY += b;
		}
		this.myAmpmTxt.setY((int) ampmY);
		if (this.myIsDateVisible) {
			// The date is centred horizontally and bottom-aligned to the content block.
			this.myDateTxt.setX(this.getWidth() / 2 - this.myDateTxt.getWidth() / 2);
			this.myDateTxt.setY(height / 2 + h / 2 - this.myDateTxt.getHeight());
		}
		// Without an explicit height, the label takes the computed content height.
		if (Float.isNaN(explicitHeight)) {
			setSizeInternal(actualWidth, height, false);
		}
	}

	protected void doStageAdded() {
		super.doStageAdded();
		WidgetHost host = getStage().getUiManager();
		host.getChangeEvent().add(onSchemeChange);
		myTickTimer.onTick.add(tick);
		myMoment.onChange.add(onMomentChange);
		ClockFormatter.onFormatChange.add(onTimeFormatChange);
		if (DebugFlags.enabled) {
			TimeUtils.onGmtChange.add(onDebugGmtChange);
		}
		// A null hours field marks the first attach; later attaches only restyle the existing
		// fields.
		if (myLeftTxt == null) {
			WidgetFonts fs = host.getFontStyles();
			FontStyle timeStyle = fs.getTimeFontStyle();
			FontStyle ampmStyle = fs.getAmpmFontStyle();
			if (myIsDateVisible && myIsMediumTimeSize) {
				timeStyle = fs.getMediumFontStyle();
				ampmStyle = timeStyle;
			}
			myLeftTxt = new TextField(timeStyle);
			addChild(myLeftTxt);
			myColumnTxt = new TextField(timeStyle);
			addChild(myColumnTxt);
			myColumnTxt.setText(":");
			myRightTxt = new TextField(timeStyle);
			addChild(myRightTxt);
			myAmpmTxt = new TextField(ampmStyle);
			addChild(myAmpmTxt);
		}
		else {
			updateFontStyles();
		}
		validateTickTimer();
		update();
	}

	protected void doStageRemoved() {
		getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
		// Both timers are stopped and every listener removed, so a detached label does no further
		// updates.
		myTickTimer.stop();
		myTimer.stop();
		myTickTimer.onTick.remove(tick);
		myMoment.onChange.remove(onMomentChange);
		ClockFormatter.onFormatChange.remove(onTimeFormatChange);
		if (DebugFlags.enabled) {
			TimeUtils.onGmtChange.remove(onDebugGmtChange);
		}
		super.doStageRemoved();
	}

	/**
	 * Reads the hours field, which exists only after the first stage attach.
	 */
	public int getMaxHeight() {
		return (int) myLeftTxt.getHeight();
	}

	public boolean isAnimateColumn() {
		return myAnimateColumn;
	}

	/**
	 * validateTickTimer uses the colon field and the spin timer, so this relies on the label
	 * having been attached.
	 */
	public void setAnimateColumn(boolean value) {
		if (myAnimateColumn == value) return;
		myAnimateColumn = value;
		validateTickTimer();
	}

	/**
	 * Before attach, only the flag is stored, and doStageAdded applies it.
	 */
	public void setDateVisible (boolean b) {
		if (myIsDateVisible == b) return;
		myIsDateVisible = b;
		if (getStage() == null) return;
		updateFontStyles();
		update();
	}

	/**
	 * Unlike setDateVisible this has no stage guard, so it needs the label attached.
	 */
	public void setMediumTimeSize (boolean b) {
		if (myIsMediumTimeSize == b) return;
		myIsMediumTimeSize = b;
		updateFontStyles();
		update();
	}

	/**
	 * The date field is not given the shadow.
	 */
	public void setShadow (Shadow shadow) {
		myLeftTxt.setShadow(shadow);
		myColumnTxt.setShadow(shadow);
		myRightTxt.setShadow(shadow);
		myAmpmTxt.setShadow(shadow);
	}

	public void update() {
		DateFormatter df = ClockFormatter.getFormatter();
		// Minutes come from whole minutes mod 60; 3725000 ms is minute 62, shown as "02".
		long timeMs = myMoment.getLocalTimeFromGmt();
		myLeftTxt.setText(df.formatHours(timeMs));
		int ss = (int) Math.floor(timeMs / 60000) % 60;
		myRightTxt.setText(DateFormatUtils.formatTwoDigits(ss));
		boolean hasAmpm = false;
		if (showAmpm) {
			String ampmStr = df.formatAmPm(timeMs).toLowerCase(Locale.getDefault());
			// An empty am/pm string hides the suffix field and leaves its old text.
			hasAmpm =  !"".equals(ampmStr);
			if (hasAmpm) {
				myAmpmTxt.setText(ampmStr);
			}
		}
		myAmpmTxt.setVisible(hasAmpm);
		if (this.myIsDateVisible) {
			// The date field is created the first time the date is shown; hiding it later only
			// makes it invisible.
			if (this.myDateTxt == null) {
				FontStyle fs = getStage().getUiManager().getFontStyles().getSmallFontStyle();
				this.myDateTxt = new TextField(fs);
				this.addChild(this.myDateTxt);
			}
			String uiCode = Localization.toLanguageCode(Localization.getLanguage());
			String date2 = "" + TimeUtils.getDayOfMonth(timeMs);
			int monthIndex = TimeUtils.getMonth(timeMs);
			String monthStr = DayMonthNames.getMonthNames().get(monthIndex);
			// The day-of-week value is lowered by one to index the day names list.
			int dayIndex = TimeUtils.getDayOfWeek(timeMs) - 1;
			String dayStr = DayMonthNames.getDayNames().get(dayIndex);
			String dateStr = DateFormatUtils.formatDate(dayStr, monthStr, date2, uiCode);
			this.myDateTxt.setText(dateStr);
		}
		if (myDateTxt != null) {
			myDateTxt.setVisible(myIsDateVisible);
		}
		updateTextColor();
		// invalidate then validate re-runs layout at once, so width changes in the new texts are
		// placed at once.
		invalidate();
		validate();
	}

}
