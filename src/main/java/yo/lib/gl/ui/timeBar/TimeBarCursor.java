/*
 * Shows the cursor marker on a time bar from display objects handed in through setters: a body, a
 * dot and a glow. updateView clears the inner container, scales and places the dot, adds the
 * pieces for the device type and sizes the control to the body. updateColor then applies the UI
 * manager's minor colour according to the live and focused states. updateView runs on stage add
 * and on every live or focus change, so the body and dot, plus the glow on focus-navigation
 * devices, must be set first. doLayout keeps the pivot at the body's centre, and scheme changes
 * rerun only updateColor.
 */
package yo.lib.gl.ui.timeBar;

import app.device.DeviceInfo;

import rs.lib.gl.ui.UiControl;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.TextureQuad;

import app.host2.WidgetHost;

public class TimeBarCursor extends UiControl {
	public TimeBarCursor(TimeBar host) {
		myHost = host;
		name = "cursor";
		myContainer = new DisplayObjectContainer();
		addChild(myContainer);
	}
	/**
	 * A live cursor gets a fixed dot colour, otherwise the dot matches minorColor; on
	 * focus-navigation devices the body and glow take one of two constants chosen by focus.
	 */
	private void updateColor() {
		WidgetHost xui = getStage().getUiManager();
		int color = xui.getIntProperty("minorColor");
		float alpha = xui.getFloatProperty("alpha");
		setColorLight(color);
		setAlpha(myAlphaPhase);
		if (myIsLive) {
			myDot.setColor(0x70a7c3);
			myBody.setColor(color);
		}
		else {
			myDot.setColor(color);
			myBody.setColor(color);
		}
		
		if (DeviceInfo.hasFocusNavigation) {
			int focusColor = _isFocused ? 0xa9e6ff : 0xffffff;
			myBody.setColor(focusColor);
			myGlow.setColor(focusColor);
		}
	}
	private void updateView() {
		float uiScale = getStage().getUiManager().scale;
		DisplayObject body = myBody;
		myContainer.removeChildren();
		// The dot is drawn at 60% of the body's scale.
		myDot.setScaleX(myBody.getScaleX() * 0.6f);
		myDot.setScaleY(myBody.getScaleY() * 0.6f);
		DisplayObjectUtils du = DisplayObjectUtils.INSTANCE;
		float width = du.widthOf(myBody);
		float height = du.heightOf(myBody);

		myDot.setX(width / 2 - du.widthOf(myDot) / 2);
		myDot.setY(width / 2 - du.heightOf(myDot) / 2);

		// Focus-navigation devices show the glow beneath the body and no dot; other devices show
		// the body with the dot on top.
		if (DeviceInfo.hasFocusNavigation) {
			if (myIsLive) {
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			}
			else {
				myContainer.addChild(myGlow);
				myContainer.addChild(myBody);
			}
		}
		else {
			myContainer.addChild(myBody);
			myContainer.addChild(myDot);
		}
		updateColor();
		// The control's size follows the body, so layout and hit areas match it.
		setSizeInternal(du.widthOf(body), du.heightOf(body), false);
		invalidateAll();
	}
	
	@Override
	protected void doLayout() {
		// Layout needs the stage, so it does nothing when detached.
		if (getStage() == null) return;
		if (myBody != null) {
			DisplayObjectUtils du = DisplayObjectUtils.INSTANCE;
			float width = du.widthOf(myBody);
			float height = du.heightOf(myBody);
			// Pivot at the body's centre, so the cursor's x and y mark its middle.
			setPivotX(width / 2);
			setPivotY(height / 2);
		}
	}
	
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		updateView();
		getStage().getUiManager().getChangeEvent().add(onSchemeChange);
	}
	@Override
	protected void doStageRemoved() {
		getStage().getUiManager().getChangeEvent().remove(onSchemeChange);
		super.doStageRemoved();
	}
	
	private EventListener<Event> onSchemeChange = (Event event) -> {
		updateColor();
	};
	
	//--------------------------------
	//  isLive
	//--------------------------------
	
	private Boolean myIsLive = false;
	private TimeBar myHost;
	private DisplayObject myDot;
	private DisplayObject myBody;
	/**
	 * Also used as the control's alpha; a value of 0 hides the cursor.
	 */
	private float myAlphaPhase = 1;
	private DisplayObject myGlow;
	private DisplayObject myShadow;
	private DisplayObjectContainer myContainer;
	
	public void setLive(boolean value) {
		if (myIsLive == value) return;
		myIsLive = value;
		updateView();
	}
	
	//--------------------------------
	//  isFocused
	//--------------------------------
	
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// The host is told about the focus change before the view is rebuilt.
		myHost.afterCursorFocused(value);
		updateView();
	}
		
	//--------------------------------
	//  alphaPhase
	//--------------------------------
	
	public void setAlphaPhase(float value) {
		if (myAlphaPhase == value) return;
		myAlphaPhase = value;
		updateColor();
		if (value == 0) setVisible(false);
		else setVisible(true);
	}

	/**
	 * The setters only store the object and invalidate; the new piece is added and coloured at the
	 * next updateView.
	 */
	public void setDot(DisplayObjectContainer value) {
		myDot = value;
		invalidateAll();
	}

	public void setBody(TextureQuad value) {
		myBody = value;
		invalidateAll();
	}

	public void setGlow(TextureQuad value) {
		myGlow = value;
		invalidateAll();
	}

	public void setShadow(DisplayObjectContainer value) {
		myShadow = value;
		invalidateAll();
	}

}
