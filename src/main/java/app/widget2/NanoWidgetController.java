/*
 * Nano widget controller that works like the mini one but switches to a taller layout when the
 * widget height reaches 68 dp. initViewIds sets the useLargeLayout flag from the current
 * orientation and options, and getLayoutId reads that flag together with the bold-font setting.
 * The flag is recomputed on orientation changes and before the base handles option changes, so
 * each redraw uses the current layout.
 */
package app.widget2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import app.widget.WidgetInfo;
import app.widget.WidgetOptions;

import app.core.HostController;

import yo.app.R;

public class NanoWidgetController extends AbstractWidgetController {

	private final HostController.OrientationListener configListener = this::onConfigChanged;

	public NanoWidgetController(Context context, WidgetInfo widgetInfo) {
		super(context, widgetInfo, "NanoWidgetController");
		initViewIds();
		HostController.getInstance().addListener(this.configListener);
	}

	private void onConfigChanged(boolean isOneScreenConfig) {
		initViewIds();
		Bundle options = loadWidgetOptions();
		updateSize(options);
		updateIfIdle();
	}

	private void initViewIds() {
		ViewIds viewIds = new ViewIds();
		if (Build.VERSION.SDK_INT >= 16) {
			Bundle options = loadWidgetOptions();
			WidgetOptions wo = new WidgetOptions(options);
			// Options already held by the base controller take precedence over the freshly loaded
			// bundle.
			if (getWidgetOptions() != null) {
				wo = getWidgetOptions();
			}
			boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			// Portrait uses the max height and landscape the min height, e.g. a portrait maxHeight
			// of 70 dp selects the large layout and 60 dp does not.
			int height = isPortrait ? wo.maxHeight : wo.minHeight;
			// tall enough for the larger layout
			if (height >= 68) {
				viewIds.useLargeLayout = true;
			}
		}
		viewIds.widgetBackgroundId = R.id.widget_background;
		viewIds.locationNameId = R.id.location_name;
		viewIds.temperatureId = R.id.temperature;
		viewIds.weatherIconId = R.id.weather_icon;
		setViewIds(viewIds);
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		initViewIds();
		// The flag is rebuilt before the base call, because that call redraws.
		super.onOptionsChanged(options);
	}

	@Override
	protected int getLayoutId() {
		boolean bold = getWeatherSettings().boldFont;
		int layoutId;
		if (bold) {
			layoutId = R.layout.nano_widget_layout_bold;
		} else {
			layoutId = R.layout.nano_widget_layout;
		}

		// The large layout replaces the regular choice and keeps the bold variant when bold font
		// is set. The null check covers calls made before initViewIds has set any ids.
		if (getViewIds() != null && getViewIds().useLargeLayout) {
			layoutId = R.layout.nano_widget_layout_58;
			if (bold) {
				layoutId = R.layout.nano_widget_layout_58_bold;
			}
		}
		return layoutId;
	}

	@Override
	protected void onDispose() {
		// The orientation listener is removed before the base removes its own listeners.
		HostController.getInstance().removeListener(this.configListener);
		super.onDispose();
	}
}
