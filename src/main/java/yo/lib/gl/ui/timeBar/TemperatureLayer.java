/*
 * Draws temperature labels along a time bar for the shown day and, when the host shows tomorrow,
 * for the start of the next day. doLayout hides every existing label and resets the name counter,
 * then calls layoutDay once or twice. layoutDay finds the forecast minimum and maximum in the
 * range and places them as anchor items. It then fills the gaps between anchors with evenly
 * spaced, interpolated forecast temperatures, and layoutItems turns the items into text fields
 * reused by name. Listeners attached while on stage invalidate the layout when location weather or
 * info, the unit system or the language changes.
 */
package yo.lib.gl.ui.timeBar;

import app.config2.DebugFlags;
import app.data2.FloatEntity;
import app.datetime.TimeUtils;
import app.datetime.TimedValue;
import events.FontStyle;
import app.i18n.Localization;
import app.location.PendingUpdates;
import app.moment.MomentModel;
import app.device.DeviceInfo;
import app.config2.Log2;
import app.font.TextField;
import app.timeline.MinMaxTracker;
import app.timeline.ForecastWeather;
import data.UnitFormatter;
import weather.ForecastInterval;

import java.util.ArrayList;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.time.Moment;

public class TemperatureLayer extends UiControl {
	private int myColor = 0xffffff;
	public FontStyle fontStyle;
	private int myTxtCount = 0;
	private TimeBar myHost;
	/**
	 * Only a full change, a weather change or an info change triggers a relayout; other location
	 * updates are ignored.
	 */
	private EventListener<Event> onLocationChange = (Event event)->{
		PendingUpdates delta = (PendingUpdates)((ValueEvent)event).getValue();
		if (delta.allChanged || delta.weatherChanged != null || delta.infoChanged) {
			invalidateAll();
		}
	};
	private EventListener<Event> onUnitSystemChange = (Event e) -> {
		// The invalidation is not run in the listener itself but queued on the control's thread
		// controller.
		getThreadController().queueEvent(()->{invalidateAll(); return null;});
	};
	private EventListener<Event> onLocaleChange = (Event e) -> {
		getThreadController().queueEvent(()->{invalidateAll(); return null;});
	};
	/**
	 * Holds +1 or -1 from Localization.isRtl, set at the start of each doLayout, and sets which
	 * way layoutItems shifts a label by half its width.
	 */
	private int myDirectionSign = 1;
	/**
	 * A scratch entity that is overwritten for each waypoint in layoutDay, so it carries no state
	 * between calls.
	 */
	private FloatEntity myTempYoNumber = new FloatEntity();

	public TemperatureLayer(TimeBar host) {
		myHost = host;
		name = "temperatureLayer";
	}
	
	/**
	 * Returns null when min is not below max or when the day model finds no range; the day is
	 * validated before it is queried, and the result is shifted by the moment's time zone.
	 */
	private MinMaxTracker findForecastTemperatureRange(long min, long max) {
		
		MinMaxTracker minMax = null;

		MomentModel momentModel = myHost.getMomentModel();
		float timeZone = myHost.getMoment().getTimeZone();
		if (min < max) {
			momentModel.day.validate();
			minMax = momentModel.day.findTemperatureRange(min, max);
			if (minMax != null) minMax.adjustOffset(timeZone);
		}
		return minMax;
	}
	
	private void hideAllTextFields() {
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField t = (TextField)getChildAt(i);
			t.setVisible(false);
		}
	}
	
	private void layoutDay(long min, long max) {
		float uiScale = getStage().getUiManager().scale;
		TimeBar tb = myHost;
		boolean isRtl = tb.supportsRtl? Localization.isRtl : false;

		Moment m = myHost.getMoment();
		float timeZoneHours = m.getTimeZone();
		TimeUtils.localNow(timeZoneHours);
		long startOfDay = m.getLocalDay();
		// Minimum horizontal spacing between labels: 57.5 scaled units on compact devices, 90
		// otherwise.
		float textJoinMargin = 57.5f * uiScale;
		if (!DeviceInfo.isCompact) {
			textJoinMargin = 90 * uiScale;
		}

		float x = 0;
		long t1 = min;
		long t2 = max;
		// Local times become UTC milliseconds by subtracting the zone offset, e.g. a zone of +2
		// subtracts 7,200,000.
		MinMaxTracker minMax = findForecastTemperatureRange(t1 - (long)(3600000 * timeZoneHours), t2 - (long)(3600000 * timeZoneHours));
		ArrayList<TemperatureItem> items = new ArrayList<TemperatureItem>();
		if (minMax != null) {
			TimedValue min1 = minMax.getMin();
			TimedValue max1 = minMax.getMax();
			long minT = min1.time;
			long maxT = max1.time;

			TemperatureItem minItem = new TemperatureItem(min1.number, myHost.getXForTime(minT));
			TemperatureItem maxItem = null;
			// The maximum gets its own label only when it differs from the minimum and lies more
			// than one margin away; otherwise the minimum is shown alone.
			if (max1.number != min1.number) {
				float maxItemX = myHost.getXForTime(maxT);
				float dx = Math.abs(maxItemX - minItem.x); 
				if (dx > textJoinMargin) {
					maxItem = new TemperatureItem(max1.number, maxItemX);
					// Swap so the two anchors stay in time order, left to right.
					if (maxT < minT) {
						TemperatureItem item = minItem;
						minItem = maxItem;
						maxItem = item;
					}
				}
			}

			items.add(minItem);
			if (maxItem != null) items.add(maxItem);
		}


		float minInterval = textJoinMargin;
		int itemIndex = 0;
		float startX = myHost.getXForTime(t1);
		float endX;
		
		FloatEntity t2n = myTempYoNumber;
		ForecastWeather forecast = myHost.getLocation().updater.getForecast();
		
		int n = items.size();
		float temperature = 25;

		// Runs n+1 passes: pass i fills the gap ending half a margin before anchor i, and the last
		// pass fills up to the x of max; x is the running left edge and startX the point half a
		// margin past the previous anchor.
		for (int i = 0; i <= n; i++) {
			if (startX > x) x = startX;
			
			if (i == n) {
				endX = myHost.getXForTime(max);
			}
			else {
				TemperatureItem item = items.get(itemIndex);
				endX = item.x;
				startX = endX + minInterval / 2;
				endX = endX - minInterval / 2;
			}
			
			// The gap is already used up, so this anchor is stepped over without adding waypoints.
			if (endX < x) {
				itemIndex++;
				continue;
			}
			
			// Fill the free space before the next item with evenly spaced forecast temperatures
			float w = endX - x;
			// Example: w = 200 and minInterval = 90 give 2 waypoints, at x+50 and x+150.
			int waypointCount = (int)Math.floor(w / minInterval);
			
			for (int j = 0; j < waypointCount; j++) {
				float x2 = x + ((j + 0.5f) / waypointCount) * w;
				long waypointTime = myHost.getTimeForX(x2);
				if (waypointTime > max) waypointTime = max;
				long moment = waypointTime - (long)(3600000 * timeZoneHours);
				// An index of -1 means no forecast interval covers the moment, and that waypoint
				// gets no label.
				int intervalIndex = forecast.getIndexAt(moment);
				if (intervalIndex == -1) continue;
				ForecastInterval interval = forecast.getIntervals().get(intervalIndex);

				if (interval != null) {
					t2n.copyFloatFrom(interval.getWeather().temperature);
					if (interval.next != null) {
						// Linear position inside the interval, e.g. start 0, end 3 h, moment 1 h
						// gives phase 1/3 toward the next interval's temperature.
						float phase = (float)(moment - interval.getStart()) / (interval.getEnd() - interval.getStart());
						t2n.interpolate(interval.next.getWeather().temperature, phase);
						temperature = t2n.getValue();
					}
					else {
						temperature = interval.getWeather().temperature.getValue();
					}
				}

				// Inserted before the current anchor so the list stays sorted by x; the increment
				// keeps itemIndex on that anchor.
				items.add(itemIndex, new TemperatureItem(temperature, x2));
				itemIndex++;
			}
			
			itemIndex++;
		}
		
		layoutItems(items);
	}
	
	private void layoutItems(ArrayList<TemperatureItem> items) {
		TimeBar tb = myHost; 
		boolean isRtl = tb.supportsRtl? Localization.isRtl : false;
		
		int n = items.size();
		for (int i = 0; i < n; i++) {
			TemperatureItem item = items.get(i);
			// Names come from myTxtCount, which doLayout resets, so each layout reuses txt_0,
			// txt_1 and so on; a second layoutDay call continues the numbering.
			String nameLocal = "txt_" + myTxtCount;
			myTxtCount++;
			TextField txt = requestTxt(nameLocal);
			float temperatureCelsius = item.temperature;
			
			// A NaN temperature hides its field instead of showing text.
			if (Float.isNaN(temperatureCelsius)) {
				if (txt != null) txt.setVisible(false);
				continue;
			}
			String temperatureUnits = "temperature";

			String s = UnitFormatter.formatValue(temperatureUnits, temperatureCelsius, false);
			// A degree sign is appended only when the unit system's formatting lacks one.
			if (!UnitFormatter.getUnitSystem().hasDegreeSign()) s += "\u00b0";
			txt.setText(s);
			txt.setVisible(true);
			txt.setColor(myColor);

			float x = item.x;
			// Centres the label on item.x in reading direction, then tb.rtl maps the position for
			// right-to-left layouts.
			txt.setX(tb.rtl(x - myDirectionSign * txt.getWidth() / 2));
		}
	}
	
	/**
	 * Creates the tomorrow label once with the time layer's font style, then finds it by name; its
	 * alpha and visibility are set on every call.
	 */
	private TextField requestTomorrowTxt() {
		TextField f = (TextField)getChildByNameOrNull("txt_tomorrow");
		if (f == null) {
			f = new TextField(myHost.getTimeLayer().fontStyle);
			f.name = "txt_tomorrow";
			addChild(f);
		}
		f.setAlpha(0.9f);
		f.setVisible(true);
		return f;
	}
	
	/**
	 * Finds or creates a field by name with this layer's fontStyle; visibility and text are left
	 * to the caller.
	 */
	private TextField requestTxt(String name) {
		TextField f = (TextField)getChildByNameOrNull(name);
		if (f == null) {
			f = new TextField(fontStyle);
			f.name = name;
			addChild(f);		
		}

		return f;
	}
	
	@Override
	protected void doLayout() {
		myDirectionSign = Localization.isRtl ? -1 : 1;

		// Everything is hidden first so fields not reused in this pass stay hidden.
		hideAllTextFields();
		myTxtCount = 0;
		float uiScale = getStage().getUiManager().scale;
		
		Moment m = myHost.getMoment();
		boolean isAtDayStart = m.isAtDayStart();
		long startOfDay = m.getLocalDay();
		long startTime = startOfDay;
		// At day start, labels begin one hour after the current local time rather than at
		// midnight.
		if (isAtDayStart) startTime = TimeUtils.localNow(m.getTimeZone()) + 3600000;
		long endTime = startOfDay + 3600000 * 24;

		// Ending one second before midnight keeps the range inside the day.
		layoutDay(startTime, endTime - 1000);
		
		if (myHost.isTomorrowVisible() && isAtDayStart) {
			float x = myHost.getXForTime(endTime);
			// The tomorrow range starts 4 scaled units past the day's end x less the side margin
			// and runs to the bar's width less the side margin; it is laid out only if it is
			// non-empty.
			x = x - myHost.sideMargin + 4 * uiScale;
			TimeBar tb = myHost;
			long nextDayStartTime = tb.getTimeForX(x);
			long maxTime = tb.getTimeForX(getWidth() - tb.sideMargin);
			if (nextDayStartTime < maxTime) layoutDay(nextDayStartTime, maxTime);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		long timeStart = System.currentTimeMillis();
		myHost.getLocation().changeEvent.add(onLocationChange);
		UnitFormatter.onChange.add(onUnitSystemChange);
		Localization.languageListeners.add(onLocaleChange);
		if (DebugFlags.verbose) {
			Log2.log("TemperatureLayer, enabled, ms=" + (System.currentTimeMillis() - timeStart));
		}
	}
	
	@Override
	protected void doStageRemoved() {
		// Removes the same three listeners that doStageAdded attached.
		myHost.getLocation().changeEvent.remove(onLocationChange);
		UnitFormatter.onChange.remove(onUnitSystemChange);
		Localization.languageListeners.remove(onLocaleChange);
		super.doStageRemoved();
	}
	
	@Override
	public void setColor(int color) {
		// Recolours existing children; fields made later get myColor from layoutItems.
		if (myColor == color) return;
		myColor = color;
		int n = getChildren().size();
		for (int i = 0; i < n; i++) {
			TextField f = (TextField)getChildAt(i);
			f.setColor(color);
		}
	}
}
