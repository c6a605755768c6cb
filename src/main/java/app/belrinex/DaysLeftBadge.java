/*
 * Shows a holiday icon with a day count near a year-end target date: December 24, or December 31
 * where the current location prefers New Year. update() reruns on full moment-model changes and on
 * each day change; it makes the badge active when the date difference lies in -1..7 and shows the
 * number itself only for 1..7. The icon is scaled so that 80% of its height matches 89% of the
 * text height.
 */
package app.belrinex;

import app.datetime.Calendar2;
import app.datetime.IsoDateFormat;
import app.datetime.TimeUtils;
import app.display.Shadow;
import app.font.TextField;
import app.host2.WidgetFonts;
import app.main.AppBase;
import app.moment.DeltaFlags;
import app.moment.MomentModel;

import java.util.Calendar;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.TextureQuad;

import yo.lib.mp.gl.core.CoreGlView;

public class DaysLeftBadge extends Badge {

	/**
	 * When true the icon and count show whatever the date, and the count is based on the moment's
	 * local time.
	 */
	public static boolean alwaysVisible = false;

	private AppBase context;

	private TextureQuad icon;
	private TextField daysText;

	private EventListener settingsListener;
	private EventListener updateListener;

	private float textHeight;
	private boolean active;

	public DaysLeftBadge(final AppBase context) {
		super();
		settingsListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				// Only full changes (DeltaFlags.all) rerun update; partial ones are ignored.
				if(((DeltaFlags)(((ValueEvent)event).getValue())).all) update();
			}
		};
		updateListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event event) {
				update();
			}
		};
		active = false;
		this.context = context;
		TextureAtlas uiAtlas = CoreGlView.getThreadInstance().uiAtlas;
		icon = new TextureQuad(uiAtlas.findFrame("holy"));
		addChild(icon);

		WidgetFonts f = context.getGlHost().hudStage.getStage().getUiManager().getFontStyles();
		TextField kid = new TextField(f.getTimeFontStyle());
		kid.setText("?");
		kid.align = 0;
		Shadow shadow = new Shadow(0x888888, 0.8f);
		shadow.offsetY = 2;
		shadow.offsetX = 2;
		kid.setShadow((shadow));
		addChild(kid);
		this.daysText = kid;
		textHeight = daysText.getHeight() * 0.89f;
		// Worked example: a 40 px text gives textHeight 35.6; an icon 50 px tall gives scale 35.6
		// / 40 = 0.89.
		float scale = textHeight / (icon.getHeight() * 0.8f);
		icon.setScaleX(scale);
		icon.setScaleY(scale);

		MomentModel model = context.getModel().getMomentModel();
		model.getChangeEvent().add(settingsListener);
		model.day.getOnChange().add(updateListener);

		update();
	}

	private void update() {
		MomentModel model = context.getModel().getMomentModel();
		float offset = model.moment.getTimeZone();
		long millis = TimeUtils.getLocalTime(offset);
		if (alwaysVisible) {
			millis = model.moment.getLocalTime();
		}
		Calendar2 paintDay = IsoDateFormat.defaultCalendar();
		paintDay.reset();
		// The target date is the 24th, or the 31st where the location prefers New Year, of
		// December in the current local year (the previous year for New Year on January 1).
		paintDay.setTimeInMillis(TimeUtils.getLocalTime(offset));
		boolean isNewYearsDay = paintDay.get(Calendar.MONTH) == Calendar.JANUARY && paintDay.get(Calendar.DATE) == 1;
		paintDay.set(Calendar.MONTH, Calendar.DECEMBER);
		paintDay.set(Calendar.DATE, 24);
		if(model.getLocation().getCurrentInfo().prefersNewYear()) {
			paintDay.set(Calendar.MONTH, Calendar.DECEMBER);
			paintDay.set(Calendar.DATE, 31); // new year!!!
			// On January 1 the calendar is already in the new year, so the year is stepped back to
			// keep the just-passed December 31 as the target.
			if (isNewYearsDay) {
				paintDay.set(Calendar.YEAR, paintDay.get(Calendar.YEAR) - 1);
			}
		}
		long paintMillis = paintDay.getTimeInMillis();
		long dif = TimeUtils.daysBetween(paintMillis, millis);
		// Example: dif 3 makes the badge active and shows "3"; dif 0 or -1 shows the icon alone;
		// dif 8 hides both.
		active = dif >= -1 && dif <= 7 || alwaysVisible;
		icon.setVisible(active);
		boolean showDaysText = dif > 0 && dif <= 7 || alwaysVisible;
		daysText.setVisible(showDaysText);
		if (showDaysText) {
			daysText.setText("" + dif);
		}
		invalidate();
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	protected void doDispose() {
		MomentModel model = context.getModel().getMomentModel();
		model.day.getOnChange().remove(updateListener);
		model.getChangeEvent().remove(settingsListener);
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		icon.setX(0);
		icon.setY(0);
		// Centres the count at 45% of the icon width and shifts it up by 20% of the icon height.
		daysText.setX(icon.getWidth() * 0.45f - daysText.getWidth() / 2);
		daysText.setY(-icon.getHeight() * 0.2f);
		setSize(icon.getWidth(), icon.getHeight());
	}
}
