/*
 * Ties one named window of a house to its room's light. attach finds the window's clips by name
 * under the house's "windows_night" group (its "front" and "back" children) and under
 * "windows_day". It places the optional WindowBox over the back night clip and subscribes to the
 * room light's switch event. Each switch runs reflectRoomLight: lit rooms show the night clips and
 * the box, unlit rooms show the day clip, and doUpdateLight then tints them. Taps are enabled only
 * while the house is dark enough; a tap toggles the room light and plays a stereo-panned switch
 * sound, unless the box takes the tap.
 */
package yo.lib.gl.town.house.window;

import app.assets.SoundBase;
import app.display.TapListener;

import app.config2.Log2;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;
import rs.lib.mp.pixi.Matrix2;
import rs.lib.mp.pixi.PixiEvent;

import yo.lib.gl.town.house.Room;
import yo.lib.gl.town.house.RoomChild;
import yo.lib.mp.gl.landscape.core.LandscapeView;

public class Window extends RoomChild {
	/**
	 * makeTapSound prefixes this with "yolib/" to form the sound id.
	 */
	private static String lightSwitchSoundName = "light_switch_1";
	private String myName;
	private DisplayObjectContainer myNightHostBackMc;
	private DisplayObjectContainer myNightFrontMc;
	private DisplayObjectContainer myNightBackMc;
	private DisplayObjectContainer myDayMc;
	private WindowBox myBox;
	private EventListener onRoomLightSwitch = event -> reflectRoomLight();
	private boolean myIsTouchListened = false;
	/**
	 * Scratch point reused by makeTapSound for each coordinate conversion.
	 */
	private Matrix2 myTempPoint = new Matrix2();
	private TapListener myDayTapListener = new TapListener();
	private TapListener myNightFrontTapListener = new TapListener();
	private TapListener myNightBackTapListener = new TapListener();
	private TapListener.TapHandler onContentTap = new TapListener.TapHandler() {
		@Override
		public void handle(PixiEvent event) {
			// A tap always asks for the opposite of the light's current state.
			boolean turnOn = !myRoom.light.on;
			if (myBox != null) {
				// A box that returns true takes the tap, so no sound plays and the light is left
				// unchanged.
				if (myBox.handleWindowTap(turnOn)) return;
			}
			makeTapSound(turnOn);
			myRoom.light.setSelected(turnOn);
		}
	};

	public Window(Room room, String name) {
		super(room);
		myName = name;
	}

	private void makeTapSound(boolean turnOn) {
		LandscapeView landscapeView = myRoom.getHouse().getLandscapeView();
		SoundBase soundBase = landscapeView.getContext().getSoundBase();
		// Without a sound base the tap is silent, but the light is still toggled by the caller.
		if (soundBase == null) return;
		float volume = 0.2f;
		String name = Window.lightSwitchSoundName;
		Matrix2 point = myTempPoint;
		// Only x is reset before the back night clip's point is mapped into landscape coordinates.
		// For example, x = 300 in a landscape 1200 wide gives pan 2*300/1200 - 1 = -0.5.
		point.x = 0;
		point = myNightBackMc.localToGlobal(point);
		point = landscapeView.dob.globalToLocal(point);
		// Stereo pan in [-1, 1] from the window's horizontal position in the landscape
		float pan = 2 * point.x / landscapeView.getWidth() - 1;
		soundBase.startSound("yolib/" + name, volume, pan, 0);
	}

	private void setTouchListener(boolean value) {
		// The guard keeps each tap listener from being attached or detached twice when
		// doUpdateLight runs repeatedly with the same answer.
		if (myIsTouchListened == value) return;
		myIsTouchListened = value;
		if (myNightFrontMc != null) myNightFrontMc.setInteractive(value);
		myNightBackMc.setInteractive(value);
		if (myDayMc != null) myDayMc.setInteractive(value);
		if (value) {
			if (myNightFrontMc != null) myNightFrontTapListener.attach(myNightFrontMc, onContentTap);
			myNightBackTapListener.attach(myNightBackMc, onContentTap);
			if (myDayMc != null) myDayTapListener.attach(myDayMc, onContentTap);
		}
		else {
			if (myNightFrontMc != null) myNightFrontTapListener.detach();
			myNightBackTapListener.detach();
			myDayTapListener.detach();
		}
	}

	@Override
	public void attach() {
		DisplayObjectContainer mc = getHouse().getMc();
		// Without the "windows_night" group, nothing is bound or subscribed and the window stays
		// inert.
		DisplayObjectContainer nightMc = (DisplayObjectContainer)mc.getChildByNameOrNull("windows_night");
		if (nightMc == null) {
			Log2.t("windowsNight is null");
			return;
		}
		DisplayObjectContainer daysMc;
		daysMc = (DisplayObjectContainer)nightMc.getChildByNameOrNull("front");
		if (daysMc != null) myNightFrontMc = (DisplayObjectContainer)daysMc.getChildByNameOrNull(myName);
		myNightHostBackMc = (DisplayObjectContainer)nightMc.getChildByNameOrNull("back");
		// Houses without a "back" group keep their back night clips directly in the night group,
		// which then also hosts the box.
		if (myNightHostBackMc == null) myNightHostBackMc = nightMc;
		myNightBackMc = (DisplayObjectContainer)myNightHostBackMc.getChildByNameOrNull(myName);
		daysMc = (DisplayObjectContainer)mc.getChildByNameOrNull("windows_day");
		if (daysMc != null) myDayMc = (DisplayObjectContainer)daysMc.getChildByNameOrNull(myName);
		// The box gets the back night clip's position and bounds, so it covers the same window
		// area. It starts visible only if the light is already on.
		if (myBox != null) {
			DisplayObjectContainer hostMc = myNightHostBackMc;
			hostMc.addChild(myBox);
			myBox.setX(myNightBackMc.getX());
			myBox.setY(myNightBackMc.getY());
			myBox.setSize(DisplayObjectUtils.INSTANCE.widthOf(myNightBackMc), DisplayObjectUtils.INSTANCE.heightOf(myNightBackMc));
			myBox.setVisible(myRoom.light.on);
			myBox.setPlay(this.myIsPlay);
			myBox.attach();
		}
		myRoom.light.onSwitch.addEventListener(onRoomLightSwitch);
		// This syncs visibility, tint and tap state right away rather than waiting for the first
		// switch.
		reflectRoomLight();
	}

	@Override
	public void detach() {
		// Unsubscribing first stops a light switch from reaching clips that are being torn down.
		myRoom.light.onSwitch.removeEventListener(onRoomLightSwitch);
		if (myBox != null) {
			DisplayObjectContainer hostMc = myNightHostBackMc;
			hostMc.removeChild(myBox);
			myBox.detach();
		}
		setTouchListener(false);
	}

	@Override
	public void dispose() {
		myRoom.light.onSwitch.removeEventListener(onRoomLightSwitch);
		if (myBox != null) {
			// The box is only disposed here; removing it from its host is left to detach or
			// setBox.
			myBox.dispose();
			myBox = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myBox != null) myBox.setPlay(value);
	}

	@Override
	protected void doUpdateLight() {
		// A lit window gets myAirCt on its night clips and box; an unlit one gets myCt on the day
		// clip only.
		if (myRoom.light.on) {
			if (myNightFrontMc != null) myNightFrontMc.setColorTransform(myAirCt);
			myNightBackMc.setColorTransform(myAirCt);
			if (myBox != null) myBox.setColorTransform(myAirCt);
		}
		else {
			if (myDayMc != null) myDayMc.setColorTransform(myCt);
		}
		// Taps are enabled at or below luminance 0.7. At 0.5 they are on; at 0.8 they are off,
		// which also detaches the listeners.
		boolean isTouchListened = myRoom.getHouse().getLuminance() <= 0.7f;
		setTouchListener(isTouchListened);
	}

	public void reflectRoomLight() {
		if (myNightFrontMc != null) myNightFrontMc.setVisible(myRoom.light.on);
		myNightBackMc.setVisible(myRoom.light.on);
		if (myBox != null) myBox.setVisible(myRoom.light.on);
		if (myDayMc != null) myDayMc.setVisible(!myRoom.light.on);
		// Visibility changes first, then doUpdateLight, so the tint and tap state match the clips
		// now shown.
		doUpdateLight();
	}

	public void setBox(WindowBox box) {
		// The previous box is stopped and removed from the night host. The new one is not added
		// until the next attach places it.
		if (myBox != null) {
			myBox.setPlay(false);
			myNightHostBackMc.removeChild(myBox);
		}
		myBox = box;
	}
}
