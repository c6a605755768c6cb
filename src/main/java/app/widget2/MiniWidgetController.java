/*
 * Mini widget controller that uses fixed view ids and picks its layout from the bold-font setting.
 * It rebuilds its view ids and width on host orientation changes and option changes, then redraws
 * when idle. The orientation listener registered in the constructor is removed in onDispose before
 * the base cleanup.
 */
package app.widget2;

import android.content.Context;
import android.os.Bundle;

import app.widget.WidgetInfo;

import app.core.HostController;

import yo.app.R;

public class MiniWidgetController extends AbstractWidgetController {

	private final HostController.OrientationListener configListener = this::onConfigChanged;

	public MiniWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo, "MiniWidgetController");
		// View ids are set here, before any redraw, because createRemoteViews reads them.
		initViewIds();
		HostController.getInstance().addListener(this.configListener);
	}

	/**
	 * The options are reloaded because orientation decides whether the min or the max width is
	 * used.
	 */
	private void onConfigChanged(boolean isOneScreenConfig) {
		initViewIds();
		Bundle options = loadWidgetOptions();
		updateSize(options);
		updateIfIdle();
	}

	private void initViewIds() {
		ViewIds viewIds = new ViewIds();
		viewIds.widgetBackgroundId = R.id.widget_background;
		viewIds.locationNameId = R.id.location_name;
		viewIds.temperatureId = R.id.temperature;
		viewIds.weatherIconId = R.id.weather_icon;
		setViewIds(viewIds);
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		initViewIds();
		// The base call updates the width and redraws with the ids just set.
		super.onOptionsChanged(options);
	}

	@Override
	protected int getLayoutId() {
		int layoutId;
		if (getWeatherSettings().boldFont) {
			layoutId = R.layout.mini_widget_layout_bold;
		} else {
			layoutId = R.layout.mini_widget_layout;
		}
		return layoutId;
	}

	@Override
	protected void onDispose() {
		HostController.getInstance().removeListener(this.configListener);
		// The base class removes its model and settings listeners.
		super.onDispose();
	}
}
