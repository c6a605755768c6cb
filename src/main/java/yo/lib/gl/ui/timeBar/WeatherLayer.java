/*
 * Lays out weather icons along a time bar: one large icon for the live moment and small forecast
 * icons at the x positions of forecast intervals, hiding, shifting or merging icons that collide.
 * doLayout hides every child, runs layoutDay for the current day and, when live and tomorrow is
 * visible, for the following span, then mirrors positions for right-to-left locales. Forecast
 * icons are reused by name from a counter that doLayout resets before each pass. Location and
 * live-weather listeners trigger re-layout; they and the live moment model exist only while the
 * layer is on stage.
 */
package yo.lib.gl.ui.timeBar;

import app.datetime.TimeUtils;

import app.moment.MomentModel;

import java.util.List;

import weather.ForecastInterval;

import app.i18n.Localization;
import app.location.PendingUpdates;
import app.config2.DebugFlags;
import app.timeline.ForecastWeather;
import app.config2.Log2;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.SubTextureMovieClip;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.mp.gl.core.CoreGlView;

public class WeatherLayer extends UiControl {
	/**
	 * Re-lays out everything when a location update reports all, weather or info changes; other
	 * updates are ignored.
	 */
	private EventListener onLocationChange = event -> {
		PendingUpdates delta = (PendingUpdates)((ValueEvent)event).getValue();
		if (delta.allChanged || delta.weatherChanged != null || delta.infoChanged) {
			invalidateAll();
		}
	};
	/**
	 * Live weather changes only mark the live part invalid and request a layout.
	 */
	private EventListener onMomentWeatherChange = e -> {
		invalidateLive();
	};
	private int myDirectionSign = 1;
	private TimeBar myHost;
	private SubTextureMovieClip mySmallWeatherIconMc;
	private SubTextureMovieClip myLargeWeatherIconMc;
	private MomentModel myLiveMomentModel;
	/**
	 * Set by invalidateLive and cleared at the start of doLayout.
	 */
	protected boolean myIsLiveInvalid = false;
	/**
	 * Suffix for the next forecast icon name; reset to 0 each layout so children are handed out
	 * again in the same order.
	 */
	private int myIconIndex = 0;
	/**
	 * When true, overlap hiding and merging of equal consecutive icons are skipped.
	 */
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer (TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new SubTextureMovieClip(CoreGlView.getThreadInstance().uiAtlas.getRegions("weather_icons"));
		myLargeWeatherIconMc = new SubTextureMovieClip(CoreGlView.getThreadInstance().uiAtlas.getRegions("weather_icons_large"));
	}

	private void fillForecastIcons (WeatherIcon lastIcon, float endX) {
		fillForecastIcons(lastIcon, endX, false);
	}

	/**
	 * Fills the gap between lastIcon and endX with up to four evenly spaced extra forecast icons.
	 * Example with rdp 1 and icon width 24: frameW 2, emptyFrameW 20, itemWidth 50; a gap endX2 of
	 * 130 gives count 2, padding 90, spacing 90/3=30 (45 on the last run), so icons sit at
	 * emptyFrameX+30 and +80.
	 */
	private void fillForecastIcons (WeatherIcon lastIcon, float endX, boolean lastRun) {
		if (lastIcon == null) return;
		if (Float.isNaN(endX)) {
			Log2.error("endX is Float.NaN");
			return;
		}
		float rdp = getStage().getUiManager().scale;
		float timeZone = myHost.getMoment().getTimeZone();
		float frameW = 2 * rdp;// the imaginary icon frame width
		float emptyFrameX = lastIcon.getX() + lastIcon.getWidth() - frameW;
		float emptyFrameW = (lastIcon.getWidth() - frameW * 2);
		float endX2 = endX - emptyFrameX;
		float itemWidth = 1.5f * emptyFrameW + emptyFrameW;
		// A negative or short gap gives count 0 or less, so the loop below adds nothing.
		int count = (int)Math.floor(endX2 / itemWidth);
		int maxCount = 4;
		if (count > maxCount) count = maxCount;
		float padding = endX2 - emptyFrameW * count;
		float lastIconPadding = padding / (count + 1);
		if (lastRun) {
			lastIconPadding = padding / count;
		}
		float x = emptyFrameX + lastIconPadding;
		ForecastWeather forecastInfo = myHost.getLocation().updater.getForecast();
		for (int i = 0; i < count; i++) {
			float itemX = x + (emptyFrameW + lastIconPadding) * i;
			// Converts the local time under the x position back to GMT by subtracting the zone
			// offset in milliseconds; points without a forecast interval are skipped.
			long time = myHost.getTimeForX(itemX) - (long)(timeZone * 3600000);
			ForecastInterval forecastIntervalWeather = forecastInfo.getIntervalAt(time);
			if (forecastIntervalWeather == null) continue;
			boolean day = myHost.getLocation().getCurrentInfo().isDayTime(time);
			WeatherIcon icon = requestForecastIcon();
			icon.selectWeather(forecastIntervalWeather.getWeather(), day);
			icon.setX(itemX);
			icon.setY(lastIcon.getY());
		}

	}

	private void layoutDay (long dayStart, long weatherEndTime) {
		float rdp = this.getStage().getUiManager().scale;
		long timeStart = System.currentTimeMillis();
		Moment moment = this.myHost.getMoment();
		float timeZone = moment.getTimeZone();
		long dayStartInTimeZone = TimeUtils.toDayStart(dayStart);
		long now = TimeUtils.getLocalNow(timeZone);
		// Only the live moment's own day gets the live icon and a forecast starting from now.
		boolean isToday = moment.isLive() && TimeUtils.toDayStart(dayStart) == moment.getDayStart();
		long tomorrow = dayStartInTimeZone + 86400000;
		// One second before the next local midnight, so the end stays inside this day.
		float endX = this.myHost.getXForTime(tomorrow - 1000);
		WeatherIcon liveIcon = null;
		float liveIconMaxX = Float.NaN;
		if (isToday) {
			liveIcon = requestLiveIcon();
			long moment2 = TimeUtils.getGmtNow();
			boolean isNight = myLiveMomentModel.isNight();
			liveIcon.selectWeather(myLiveMomentModel.weather, isNight);
			liveIconMaxX = this.myHost.getXForTime(now);
			// Centres the live icon 2*rdp to the left of the current time's x.
			float x = liveIconMaxX - 2 * rdp - liveIcon.getWidth() / 2;
			liveIcon.setX(x);
			liveIcon.setY(0);
		}
		ForecastWeather forecastInfo = this.myHost.getLocation().updater.getForecast();
		List<ForecastInterval> forecastIntervalMap = forecastInfo.getIntervals();
		int startIndex;
		if (isToday) {
			// Today skips to the interval half an hour ahead of now, so the live icon is not
			// duplicated by the current interval.
			startIndex = forecastInfo.getIndexAt(TimeUtils.getGmtNow() + 1800000);
		} else {
			startIndex = forecastInfo.getIndexAt(TimeUtils.localToGmt(dayStartInTimeZone, timeZone));
		}
		int endIndex = forecastInfo.getIndexAt(TimeUtils.localToGmt(weatherEndTime, timeZone));
		// getIndexAt gives -1 outside the forecast; when only one end is found, the other is
		// clamped to the list bounds, and when the start is still missing nothing is drawn.
		if (startIndex == -1 && endIndex != -1) startIndex = 0;
		else if (startIndex != -1 && endIndex == -1) endIndex = forecastIntervalMap.size() - 1;
		if (startIndex == -1) return;
		if (isToday) {
			float maxX = this.myHost.getXForTime(now + 1800000);
		}
		// lastWreadyToBe is the previous pass's candidate icon, not yet accepted; lastW is the
		// last accepted icon that gaps are filled from.
		WeatherIcon lastWreadyToBe = null;
		WeatherIcon lastW = null;
		boolean invalidPos = false;
		for (int j = startIndex; j <= endIndex; ++j) {
			ForecastInterval forecastIntervalWeather = forecastIntervalMap.get(j);
			// Shifts interval bounds from GMT to local time; today's are then capped just before
			// midnight.
			long ts0 = forecastIntervalWeather.getStart() + (long)(3600000 * timeZone);
			long ts1 = forecastIntervalWeather.getEnd() + (long)(3600000 * timeZone);
			if (isToday) {
				if (ts0 >= tomorrow) {
					ts0 = tomorrow - 1000;
				}
				if (ts1 >= tomorrow) {
					ts1 = tomorrow - 1000;
				}
			}
			float x0 = this.myHost.getXForTime(ts0);
			float x1 = this.myHost.getXForTime(ts1);
			if (x0 < this.myHost.sideMargin) {
				x0 = this.myHost.sideMargin;
			}
			boolean isDay = this.myHost.getLocation().getCurrentInfo().isDayTime(forecastIntervalWeather.getStart());
			WeatherIcon w = requestForecastIcon();
			w.selectWeather(forecastIntervalWeather.getWeather(), isDay);
			boolean sameName = false;
			if (lastW != null && w.frameIndex == lastW.frameIndex) {
				sameName = true;
			}
			// If this icon's x0 lies left of the live icon's right edge plus half this icon's
			// width, an identical frame is hidden; otherwise the icon moves to now plus 30 minutes
			// and either pulls the live icon left (non-zero importance) or is pushed right of it.
			if (isToday && !Float.isNaN(liveIconMaxX)) {
				float liveW = liveIcon.getX() + liveIcon.getWidth() + w.getWidth() / 2;
				if (x0 < liveW) {
					if (liveIcon.frameIndex == w.frameIndex) {
						w.setVisible(false);
					} else {
						x0 = this.myHost.getXForTime(now + 1800000);
						int wImportance = WeatherIcon.getImportanceIndex(w.frameIndex);
						if (wImportance != 0) {
							// fit live weather icon in front of the forecast icon.
							float myRightLimit = x0 - w.getWidth() / 2 + 4 * rdp;
							if (liveIcon.getX() + liveIcon.getWidth() > myRightLimit) {
								liveIcon.setX(myRightLimit - liveIcon.getWidth());
							}
						} else {
							x0 = liveW;
						}
					}
				}
			}
			// Hidden when it would run past the day's end plus the side margin.
			if (w.getWidth() + x0 > endX + this.myHost.sideMargin) {
				w.setVisible(false);
			}
			// x0 is the icon centre; this converts it to an integer left edge.
			w.setX((int)(x0 - w.getWidth() / 2f));
			w.setY((int)(rdp * 2));
			// Resolve overlap with the previous icon: hide the less important one or shift this one.
			WeatherIcon prev = lastWreadyToBe == null ? lastW : lastWreadyToBe;
			// overlapSplit is how many pixels the previous icon's right edge reaches past this
			// icon's left edge; with spaceBetween 0 the edges are compared directly.
			float overlapSplit = 0;
			float spaceBetween = 0;
			if (prev != null) {
				float wl = w.getX() + spaceBetween;
				float lastWReadyToBeR = prev.getX() + prev.getWidth() - spaceBetween;
				overlapSplit = lastWReadyToBeR - wl;
			}
			boolean overlap = overlapSplit > 0 && !myDebugShowAllIcons;
			if (overlap) {
				int ri = WeatherIcon.getImportanceIndex(w.frameIndex);
				int li = WeatherIcon.getImportanceIndex(prev.frameIndex);
				// When the previous icon has the lower importance index it is hidden and this one
				// keeps its place.
				if (li < ri) {
					prev.setVisible(false);
					invalidPos = false;
				} else {
					float overtakeThreshold = (w.getWidth() - spaceBetween) / 2;
					// A second large overlap right after a shift either drops an identical icon
					// back to the pending one or hides the pending icon and slides this one onto
					// the previous position.
					if (overlapSplit > overtakeThreshold && invalidPos && li <= ri) {
						if (sameName) {
							w.setVisible(false);
							if (lastWreadyToBe != null) {
								w = lastWreadyToBe;
								lastWreadyToBe = null;
							} else {
								w = null;
								invalidPos = false;
							}
						} else {
							if (lastWreadyToBe != null) {
								lastWreadyToBe.setVisible(false);
								// shift right
								float pr = prev.getX() + spaceBetween;
								float wr = w.getX() + spaceBetween;
								if (wr < pr) {
									w.setX(prev.getX() - spaceBetween);
								} else {
									invalidPos = false;
								}
							} else {
								invalidPos = false;
							}
						}
					} else {
						// Otherwise this icon is pushed to the previous icon's right edge and
						// invalidPos records that it was moved.
						w.setX(prev.getX() + prev.getWidth() - spaceBetween);
						invalidPos = true;
					}
				}
			} else {
				invalidPos = false;
			}
			// A visible pending icon is accepted: the gap from lastW up to it is filled, and it
			// becomes lastW.
			if (lastWreadyToBe != null && lastWreadyToBe.isVisible()) {
				fillForecastIcons(lastW, lastWreadyToBe.getX() + 0);
				lastW = lastWreadyToBe;
			}
			// Consecutive identical icons merge: lastW keeps the higher precipitation chance (NaN
			// values leave it unchanged) and this icon is hidden.
			if (lastW != null && w != null && w.isVisible() && lastW.frameIndex == w.frameIndex && !myDebugShowAllIcons) {
				float lastPrecipitationChance = lastW.getPrecipitationChance();
				float precipitationChance = w.getPrecipitationChance();
				if (!Float.isNaN(precipitationChance) && !Float.isNaN(lastPrecipitationChance)) {
					if (precipitationChance > lastPrecipitationChance) {
						lastW.setPrecipitationChance(precipitationChance);
					}
				}
				w.setVisible(false);
				lastWreadyToBe = null;
				invalidPos = false;
			} else {
				lastWreadyToBe = w;
			}
			// At the final interval the remaining space up to the interval's end x1 is filled,
			// with lastRun spreading padding over count instead of count+1.
			if (j == endIndex && lastW != null) {
				if (lastWreadyToBe != null && lastWreadyToBe.isVisible()) {
					fillForecastIcons(lastW, lastWreadyToBe.getX() + 0);
					fillForecastIcons(lastWreadyToBe, x1, true);
				} else {
					fillForecastIcons(lastW, x1, true);
				}
			}

		}
		if (DebugFlags.logLayoutTime) {
			long timeFinish = System.currentTimeMillis();
			Log2.debug("WeatherLayer.doLayout() ms=" + (timeFinish - timeStart));
		}
	}

	/**
	 * Returns the next "icon_N" child, creating it from the small icon atlas on first use, and
	 * makes it visible at 0.9 alpha.
	 */
	private WeatherIcon requestForecastIcon () {
		this.name = "icon_" + myIconIndex;
		myIconIndex++;
		WeatherIcon icon = (WeatherIcon)getChildByNameOrNull(this.name);
		if (icon == null) {
			icon = new WeatherIcon(mySmallWeatherIconMc.getSubTextures());
			icon.name = this.name;
			this.addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}

	/**
	 * The live icon uses the large atlas and one fixed name, so each layout reuses the same child.
	 */
	private WeatherIcon requestLiveIcon() {
		this.name = "icon_live";
		WeatherIcon icon = (WeatherIcon)this.getChildByNameOrNull(this.name);
		if (icon == null) {
			icon = new WeatherIcon(myLargeWeatherIconMc.getSubTextures());
			icon.name = this.name;
			this.addChild(icon);
		}

		icon.setAlpha(1);
		return icon;
	}

	@Override
	protected void doDispose () {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doLayout () {
		Moment moment = myHost.getMoment();
		boolean live = moment.isLive();
		myIsLiveInvalid = false;
		float rdp = this.getStage().getUiManager().scale;
		long todayTimeStart = moment.getDayStart();
		// Hiding every child first means icons not requested in this pass stay hidden; every child
		// is cast to WeatherIcon.
		int n = this.getChildren().size();
		for (int i = 0; i < n; ++i) {
			WeatherIcon w = (WeatherIcon)this.getChildren().get(i);
			w.setVisible(false);
		}
		this.setHeight(25 * rdp);
		myIconIndex = 0;
		// A live moment starts at local now, otherwise at day start; both passes end at the next
		// midnight.
		long weatherStartTime = live ? TimeUtils.getLocalNow(moment.getTimeZone()) : todayTimeStart;
		long weatherEndTime = todayTimeStart + 86400000;
		this.layoutDay(weatherStartTime, weatherEndTime);
		// The second pass runs up to the time at the layer's right edge; myIconIndex keeps
		// counting, so it gets fresh children.
		if (this.myHost.isTomorrowVisible() && live) {
			weatherStartTime = weatherEndTime;
			weatherEndTime = this.myHost.getTimeForX(this.getWidth());
			this.layoutDay(weatherStartTime, weatherEndTime);
		}
		boolean rtl = Localization.isRtl;
		int count = getChildren().size();
		for (int i = 0; i < count; ++i) {
			WeatherIcon w = (WeatherIcon)getChildren().get(i);
			// Mirrors visible icons: with width 300, x 20 and icon width 24 the new x is 256.
			if (w.isVisible() && rtl) {
				float x = this.getWidth() - w.getX() - w.getWidth();
				w.setX(x);
			}
		}
	}

	@Override
	protected void doStageAdded () {
		super.doStageAdded();
		myHost.getLocation().changeEvent.add(onLocationChange);

		// A fresh live model is created per stage add, and invalidateAll forces the first layout
		// with it.
		myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.changeEvent.add(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);
		invalidateAll();
	}

	@Override
	protected void doStageRemoved () {
		// Listeners are removed before the model is disposed and dropped.
		myHost.getLocation().changeEvent.remove(onLocationChange);
		myLiveMomentModel.weather.changeEvent.remove(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		super.doStageRemoved();
	}

	public void invalidateLive() {
		myIsLiveInvalid = true;
		this.invalidate();
	}

	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}

	public void setDebugShowAllIcons (boolean value) {
		// No layout is requested when the value does not change.
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}
}
