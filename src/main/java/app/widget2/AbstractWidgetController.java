/*
 * Builds a home-screen widget's RemoteViews from the resolved location and its current weather,
 * then pushes them through AppWidgetManager for this widget id. Subclasses supply the layout id
 * and a ViewIds set through setViewIds, which must happen before any redraw because
 * createRemoteViews reads those ids. updateSize turns the widget options into a pixel width kept
 * in size, which fits the temperature font when the text size mode is 1. onStart draws once and
 * then subscribes two listeners, both redrawing through updateIfIdle; onDispose removes them.
 */
package app.widget2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import app.widget.WidgetInfo;
import app.widget.WidgetOptions;

import app.location.LocationInfo;
import app.location.LocationInfoCollection;

import app.core.HostController;

import weather.CurrentWeather;
import weather.WeatherFormatter;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import app.alarms.DensityUtils;

import app.views.RemoteViewHelper;

import app.log.Log;

import app.textfit.FontSizeFitter;

import yo.widget.WidgetController;

public abstract class AbstractWidgetController extends WidgetController {
	private ViewIds viewIds;
	private int size;
	/**
	 * The listeners are held in fields so that onDispose removes the same objects that onStart
	 * added; a new method reference would be a different object.
	 */
	private final EventListener<Event> locationListener = this::onLocationEvent;
	private final EventListener<Event> settingsListener = this::onSettingsEvent;

	public AbstractWidgetController(Context context, WidgetInfo widgetInfo, String TAG) {
		super(context, widgetInfo, TAG);
		// Option bundles are read only on API 16 and later; below that, size keeps its default of
		// 0.
		if (Build.VERSION.SDK_INT >= 16) {
			Bundle options = loadWidgetOptions();
			updateSize(options);
		}
	}

	private void onLocationEvent(Event event) {
		updateIfIdle();
	}

	private void onSettingsEvent(Event event) {
		updateIfIdle();
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		// The width is refreshed before the redraw, so the fitted font matches the new bounds.
		updateSize(options);
		updateIfIdle();
	}

	@Override
	public void onReceiveIntent(Intent intent) {
		super.onReceiveIntent(intent);
		// An intent does nothing without a holder or while the widget is not interactive; only an
		// intent that carries a locationId extra opens the main activity.
		if (widgetHolder == null) {
			return;
		}
		if(!isInteractive()) return;
		String locationId = intent.getExtras().getString("locationId");
		if (locationId == null) return;
		launchMainActivity();
	}

	public ViewIds getViewIds() {
		return viewIds;
	}

	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews rv;

		// A null result from the lookup makes this method return null, which updateViews treats as
		// no update.
		String id = this.widgetHolder.getLocationController().getResolvedId();
		LocationInfo info = LocationInfoCollection.getByIdOrThrow(id);

		if (info == null) {
			Log.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + id + ", skipped");
			return null;
		}

		CurrentWeather weather = this.widgetHolder.getModelTask().weather;

		if (Log.isDebug) {
			Log.debug("WidgetController.updateRemoteViews(), location name=" + info.getFullName());
		}

		int layoutId = getLayoutId();
		rv = new RemoteViews(context.getPackageName(), layoutId);

		updateBackground(rv, this.viewIds.widgetBackgroundId);

		rv.setTextViewText(this.viewIds.locationNameId, info.getDisplayName());
		applyTextColor(rv, this.viewIds.locationNameId);

		String temp = WeatherFormatter.formatWeatherTemperature(weather, false, false);
		rv.setTextViewText(this.viewIds.temperatureId, temp);
		// Mode 1 fits the temperature text to the stored pixel width, e.g. a width of 200 px is
		// passed as the fitter's size 200.
		if (getWeatherSettings().textSizeMode == 1) {
			// fit the temperature text to the widget size
			FontSizeFitter sa = new FontSizeFitter();
			sa.text = temp;
			sa.size = this.size;
			sa.compute();
			int fontSizeDp = sa.getFontSize();
			RemoteViewHelper.setTextSizeDp(rv, this.viewIds.temperatureId, fontSizeDp);
		}
		applyTextColor(rv, this.viewIds.temperatureId);

		updateWeatherIcon(rv, this.viewIds.weatherIconId);
		return rv;
	}

	protected abstract int getLayoutId();

	public void setViewIds(ViewIds viewIds) {
		this.viewIds = viewIds;
	}

	@Override
	protected void onDispose() {
		this.widgetHolder.getModelTask().getChangeEvent().remove(this.locationListener);
		HostController.getInstance().getTracker().changeSignal.removeListener(this.settingsListener);
	}

	protected void updateSize(Bundle options) {
		WidgetOptions wo = new WidgetOptions(options);
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Portrait uses the minimum reported width and landscape the maximum, matching how
		// launchers report bounds per orientation; the dp value is converted to pixels, e.g. 100
		// dp at density 2 gives 200 px.
		int value = isPortrait ? wo.minWidth : wo.maxWidth;
		this.size = DensityUtils.dpToPx(context, value);
	}

	@Override
	protected void onStart() {
		// Draws once right away, then subscribes so that later model and settings changes redraw.
		updateIfIdle();

		this.widgetHolder.getModelTask().getChangeEvent().add(this.locationListener);

		HostController.getInstance().getTracker().changeSignal.add(this.settingsListener);
	}


	@Override
	protected void updateViews() {
		// Nothing is drawn while the host controller has no tracker.
		if (HostController.getInstance().getTracker() == null) {
			return;
		}

		RemoteViews rv = this.createRemoteViews();
		if (rv == null) {
			return;
		}
		PendingIntent pendingIntent = createWidgetPendingIntent();

		// The click handler is attached here, after the views are built, so views from
		// createRemoteViews alone have no click action.
		rv.setOnClickPendingIntent(this.viewIds.widgetBackgroundId, pendingIntent);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		manager.updateAppWidget(getWidgetId(), rv);
	}

	/**
	 * These are the view ids in the chosen layout that createRemoteViews writes into.
	 * useLargeLayout is not read here; NanoWidgetController reads it to pick its layout.
	 */
	protected class ViewIds {
		public int widgetBackgroundId;
		public int locationNameId;
		public int temperatureId;
		public int weatherIconId;
		public boolean useLargeLayout;
	}

}
