package yo.lib.gl.town.house.window;

import app.datetime.Ticker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;

/**
 * Something seen inside a lit window (a TV glow, a silhouette), laid over the window's night
 * glass. It is shown while the room light is on and animates while playing. Subclasses build the
 * content in doAttach, lay it out in doLayout and animate it in doTick.
 */
public class WindowBox extends DisplayObjectContainer {
	protected final Window myWindow;
	protected float boxWidth = 0;
	protected float boxHeight = 0;
	private boolean myIsPlay = false;
	private boolean myIsAttached = false;
	private Ticker myTicker;

	private final EventListener<Event> onTick = e -> {
		Ticker t = myTicker;
		if (t != null) doTick(t.deltaMs);
	};

	public WindowBox(Window window) {
		myWindow = window;
		window.setBox(this);
	}

	public void attach() {
		myIsAttached = true;
		doAttach();
		doLayout();
		updateTicking();
	}

	public void detach() {
		myIsAttached = false;
		updateTicking();
		doDetach();
	}

	public void setSize(float width, float height) {
		boxWidth = width;
		boxHeight = height;
		if (myIsAttached) doLayout();
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateTicking();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	/**
	 * A tap on the window; true means the box used it and the room light stays as it is.
	 */
	public boolean handleWindowTap(boolean turnOn) {
		return false;
	}

	private void updateTicking() {
		boolean tick = myIsPlay && myIsAttached;
		if (tick == (myTicker != null)) return;
		if (tick) {
			myTicker = myWindow.getHouse().getTicker();
			myTicker.onTick.add(onTick);
		} else {
			myTicker.onTick.remove(onTick);
			myTicker = null;
		}
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}

	protected void doLayout() {
	}

	protected void doTick(long dt) {
	}

	@Override
	public void dispose() {
		myIsPlay = false;
		myIsAttached = false;
		updateTicking();
		super.dispose();
	}
}
