/*
 * Lazily creates a TimeIndicator bound to the model moment and keeps its time label in step with
 * the HUD. Moment changes and swipe scrolling both rerun updateLabels. Touches on the indicator
 * collapse the HUD when the HUD option is off, and indicator resizes invalidate the host. release
 * removes what creation wired.
 */
package app.landscape.undo;

import app.datetime.DateRange;
import app.datetime.TimeUtils;
import app.display.TapListener;
import app.moment.MomentModel;
import app.settings2.HudOptions;
import app.model.RenderState;
import rs.lib.gl.ui.ListScroller;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ValueEvent;
import rs.lib.mp.pixi.PixiEvent;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;

public class TimeIndicatorController {

	private HudStage host;
	private TapListener dragHelper;
	private EventListener<ValueEvent> onTimeChanged;
	private EventListener onSwipe;
	private TapListener.TapHandler onDrag;

	public TimeIndicatorController(HudStage host) {
		this.host = host;
	}

	/**
	 * An indicator resize invalidates the host so the HUD lays out again.
	 */
	private EventListener onInvalidate = new EventListener() {
		
		@Override
		public void onEvent(Object event) {
			host.invalidate();
		}
	};
	private TimeIndicator indicator;

	private void resetSwipeState() {
		// Any touch on the indicator collapses the HUD when the HUD-visible option is off.
		if (!HudOptions.isHudVisible()) host.getHud().collapse();
	}

	private TimeIndicator createIndicator() {
		RenderState model = host.getApp().getModel();

		this.onDrag = event -> {
			onTouchEvent(event);
		};

		this.onTimeChanged = event -> {
			onTimeEvent(event);
		};

		this.onSwipe = o -> {
			onSwipeEvent(o);
		};

		indicator = new TimeIndicator(model.getMomentModel().moment);
		indicator.setHudReadConflict(host.getHudReadConflict());

		indicator.setInteractive(true);

		dragHelper = new TapListener();
		dragHelper.attach(indicator, onDrag);

		model.getMomentModel().getChangeEvent().add(onTimeChanged);
		indicator.onResize.add(onInvalidate);
		host.getHud().getSwipeController().scrollChangedEvent.add(onSwipe);

		return indicator;
	}

	private void onTouchEvent(PixiEvent u) {
		resetSwipeState();
	}

	private void onTimeEvent(ValueEvent a) {
		updateLabels();
	}

	private void onSwipeEvent(Object o) {
		updateLabels();
	}

	private void updateLabels() {
		MomentModel model = host.getApp().getModel().getMomentModel();
		ListScroller swipeController = host.getHud().getSwipeController();
		DateRange range = host.getApp().getModel().getLocation().updater.getForecast().getRange();
        // True when today's local day is on or after the forecast's first day in the moment's time
        // zone. False when there is no range.
        boolean isFirstForecastDay = range != null && (
                TimeUtils.compareDays(model.moment.getCurrentLocalTime(), TimeUtils.toLocalTime(range.start, model.moment.getTimeZone()), true) >= 0);

		TimeLabel timeLabel = indicator.getTimeLabel();
		// && binds tighter than ||. For example, HUD level 0 with a moment that is not live and
		// swipe cell 1 shows the date.
		timeLabel.setDateVisible( host.getHudLevel() == 2 || !model.moment.isLive() && swipeController.getCurrentCell() == 1 || isFirstForecastDay);
		// The column is animated only at HUD level 0.
		timeLabel.setAnimateColumn(host.getHudLevel() == 0);
	}

	public void release() {
		// Nothing is registered before the indicator exists, so there is nothing to detach.
		if (indicator == null) return;

		dragHelper.detach();
		dragHelper = null;
		host.getApp().getModel().getMomentModel().getChangeEvent().remove(onTimeChanged);
		indicator.onResize.removeListener(onInvalidate);
		host.getHud().getSwipeController().scrollChangedEvent.removeListener(onSwipe);
	}

	public TimeIndicator getIndicatorOrNull() {
		return indicator;
	}

	public void refresh() {
		updateLabels();
	}

	public TimeIndicator getIndicator() {
		if (indicator == null) {
			indicator = createIndicator();
		}
		return indicator;
	}

    /**
     * Applies the HUD level: the parts shown depend on it.
     */
    public void updateLayout() {
        updateLabels();
    }
}
