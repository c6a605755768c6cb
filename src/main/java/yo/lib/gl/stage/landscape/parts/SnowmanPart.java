/*
 * Draws a winter snowman that, in December, is assembled one piece per day, and whose eyes blink
 * at random intervals until a daily sleep schedule parks them in a fixed frame. doCreateContent
 * builds the sprite, a fresh sleep monitor and the eye players, and subscribes the blink tick,
 * sleep change and snowman-visibility listeners; doBeforeRemoveContent unsubscribes the same
 * three. After content is added, update runs updateFrame (which ends in updateEyes), then
 * updateLight and validatePlay. The blink timer is shared state: updateEyes, validatePlay and
 * tickBlink all start or stop it depending on the sleep state and play flag.
 */
package yo.lib.gl.stage.landscape.parts;

import time.CalendarDate;
import time.CalendarFactory;
import time.DailyScheduleMonitor;
import time.IntervalTimer;
import app.datetime.ScheduleEntry;
import app.config2.TimeUtil;

import java.util.ArrayList;

import core.Engine;
import debug.DebugOptions;
import app.landscape4.LandscapeDelta;
import app.util.ObjectUtil;
import random.RandomUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.MovieClip;
import rs.lib.mp.pixi.MovieClipPlayer;
import rs.lib.mp.pixi.SpriteTree;

public class SnowmanPart extends SpriteTreePart {
	public static boolean DEBUG = false;
	private IntervalTimer myBlinkTimer;
	/**
	 * Applied to both content axes in doCreateContent, so a change only shows once content is
	 * created again.
	 */
	public float scale;
	private DailyScheduleMonitor mySleepMonitor;
	private MovieClipPlayer myLeftEyePlayer;
	private MovieClipPlayer myRightEyePlayer;

	public SnowmanPart(String name) {
		this(name, null);
	}

	public SnowmanPart(String lid, String name) {
		super("landscape/share/snowman", lid, name);
		scale = 1;
		// The starting delay only matters until the first tick; after that, scheduleNextBlink
		// replaces it with a random delay.
		myBlinkTimer = new IntervalTimer(1000, 1);
		setDistance(20);
	}

	@Override
	protected void doAfterAddContent() {
		update();
	}

	@Override
	protected void doBeforeRemoveContent() {
		myBlinkTimer.onTick.remove(this.tickBlink);
		myBlinkTimer.stop();

		// Removes the listeners in step with the subscriptions made in doCreateContent, so a later
		// rebuild does not leave duplicate handlers on the monitor, timer or precipitation event.
		mySleepMonitor.onChange.remove(this.onSleepChange);

		context.precipitation.snowmanVisibleEvent.remove(this.onSnowmanVisibleChange);
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree tree) {
		DisplayObjectContainer result = (DisplayObjectContainer)tree.buildByKey("Snowman");
		if (result == null) {
			Engine.logError("SnowmanPart, content is null (Snowman dob not found in SpriteTree), season=" + this.context.getMomentDay().getSeasonId());
			return null;
		}

		// A new monitor is made on every content build, and the previous one is disposed first;
		// its state is "sleep" from entry 20 and "wake" from entry 9, and updateEyes and
		// validatePlay compare that state with "sleep".
		if (this.mySleepMonitor != null) this.mySleepMonitor.dispose();
		this.mySleepMonitor = new DailyScheduleMonitor(this.context.getMoment());
		ArrayList<ScheduleEntry> list = new ArrayList<ScheduleEntry>();
		list.add(new ScheduleEntry(20, "sleep"));
		list.add(new ScheduleEntry(9, "wake"));
		this.mySleepMonitor.setEntries(list);

		context.precipitation.snowmanVisibleEvent.add(onSnowmanVisibleChange);

		result.setScaleX(this.scale);
		result.setScaleY(this.scale);

		myBlinkTimer.onTick.add(this.tickBlink);
		mySleepMonitor.onChange.add(this.onSleepChange);

		DisplayObjectContainer head = (DisplayObjectContainer)result.getChildByNameOrNull("head");

		// Eye players are created only when a leftEye clip exists; otherwise they keep their
		// earlier values and updateEyes stops the blink timer while the left player is null.
		MovieClip leftEye = (MovieClip)head.getChildByNameOrNull("leftEye");
		MovieClip rightEye = (MovieClip)head.getChildByNameOrNull("rightEye");
		if (leftEye != null) {
			// The frame rate is scaled down by the engine time scale, so a timeScale of 2 gives 15
			// fps and a timeScale of 0.5 gives 60.
			int fps = (int)(30 / Engine.timeScale);
			if (this.myLeftEyePlayer != null) this.myLeftEyePlayer.dispose();
			if (this.myRightEyePlayer != null) this.myRightEyePlayer.dispose();
			this.myLeftEyePlayer = new MovieClipPlayer(leftEye);
			this.myLeftEyePlayer.setFps(fps);
			myRightEyePlayer = new MovieClipPlayer(rightEye);
			this.myRightEyePlayer.setFps(fps);
		}
		return result;
	}

	private void scheduleNextBlink() {
		// Every blink is followed by a fresh delay of 1500 to 4000 ms, so blinks do not fall into
		// a regular rhythm.
		long period = (long)RandomUtil.range(1500, 4000);
		myBlinkTimer.setDelay(period);
		// The timer is reset before it starts again, so the new delay counts from this tick rather
		// than from the previous start.
		myBlinkTimer.reset();
		myBlinkTimer.start();
	}

	private void update() {
		if (content == null) return;
		updateFrame();
		updateLight();
		validatePlay();
	}

	private void updateEyes()
	{
		boolean sleeping = ObjectUtil.areEqual(this.mySleepMonitor.getState(), "sleep");
		if (myLeftEyePlayer == null) {
			this.myBlinkTimer.stop();
		}
		else if (sleeping) {
			// While asleep, both eyes are held on frame 11, the same end frame a blink plays to,
			// and their players' timers are switched off so nothing moves them.
			this.myLeftEyePlayer.getClip().gotoFrame(11);
			this.myLeftEyePlayer.setTimerActive(false);
			this.myRightEyePlayer.getClip().gotoFrame(11);
			this.myRightEyePlayer.setTimerActive(false);
			this.myBlinkTimer.stop();
		}
		else {
			// When awake, the eyes go back to their start frame, and the blink timer restarts only
			// if it is not already running, so the pending delay is not reset.
			this.myLeftEyePlayer.gotoStartFrame();
			this.myRightEyePlayer.gotoStartFrame();

			if (!this.myBlinkTimer.isRunning()) this.myBlinkTimer.start();
		}
	}

	// In December the snowman is built up part by part until it is complete on December 24
	private void updateFrame() {
		// Outside December the value stays at 7, so the snowman is shown complete for the rest of
		// the winter.
		int frameIndex = 7;
		long now = this.context.getMoment().getGmt();
		long jsnow = TimeUtil.getMonth(now) + 1;
		if (jsnow == 12) {
			float timezoneOffset = this.context.getMoment().getTimeZone();
			CalendarDate c;
			c = CalendarFactory.create();
			c.reset();
			c.setTimeZoneOffset(TimeUtil.timeZoneOffsetMillis(timezoneOffset));
			c.set(2, 11);
			c.set(5, 24);

			// In debug mode the calendar is built without the reset and without the moment's time
			// zone offset.
			if (DEBUG || DebugOptions.enabled) {
				c = CalendarFactory.create();
				c.set(2, 11);
				c.set(5, 24);
			}
			
			long dayMillis = 86400000;
			// The reference point is six days before the configured day, so the index is the day
			// count from that point plus one; for example, a count of 3 gives frame 4, which adds
			// button3 to what is already shown.
			long dec24 = c.getTimeInMillis() - 6 * dayMillis;
			long today = now;
			long daysBeforeChristmas = TimeUtil.daysBetween(dec24, today);
			frameIndex = (int)(daysBeforeChristmas + 1);
		}
		if (DEBUG) frameIndex = 7;
		// Clamped to 1..7, so days before the reference point still show frame 1 (the base with
		// button2 hidden), and later days show the full snowman.
		frameIndex = Math.min(7, Math.max(1, frameIndex));

		DisplayObjectContainer head = (DisplayObjectContainer)this.content.getChildByNameOrNull("head");
		DisplayObject button2 = this.content.getChildByNameOrNull("button2");
		button2.setVisible(frameIndex >= 2);
		head.setVisible(frameIndex >= 3);
		DisplayObject button1 = this.content.getChildByNameOrNull("button1");
		button1.setVisible(frameIndex >= 3);
		DisplayObject button3 = this.content.getChildByNameOrNull("button3");
		button3.setVisible(frameIndex >= 4);
		DisplayObject leftEye = head.getChildByNameOrNull("leftEye");
		leftEye.setVisible(frameIndex >= 5);
		DisplayObject rightEye = head.getChildByNameOrNull("rightEye");
		rightEye.setVisible(frameIndex >= 5);
		DisplayObject smile = head.getChildByNameOrNull("smile");
		smile.setVisible(frameIndex >= 5);
		DisplayObject leftHand = this.content.getChildByNameOrNull("leftHand");
		leftHand.setVisible(frameIndex >= 5);
		DisplayObject rightHand = this.content.getChildByNameOrNull("rightHand");
		rightHand.setVisible(frameIndex >= 5);
		DisplayObject nose = head.getChildByNameOrNull("nose");
		nose.setVisible(frameIndex >= 6);
		DisplayObject hat = this.content.getChildByNameOrNull("hat");
		hat.setVisible(frameIndex >= 7);

		updateEyes();
	}

	private void updateLight() {
		if (content == null) return;
		String shadowColor;
		shadowColor = "snow";
		// The color transform depends only on distance, which is set to 20 in the constructor, and
		// the fixed "snow" shadow key.
		this.setDistanceColorTransform(this.content, this.getDistance(), shadowColor);
	}

	private void validatePlay() {
		if (content == null) return;
		boolean sleeping = ObjectUtil.areEqual(this.mySleepMonitor.getState(), "sleep");
		// The blink timer runs only while the part is playing and the snowman is awake.
		boolean toPlay = this.isPlay() && this.content != null && !sleeping;
		if (toPlay) {
			myBlinkTimer.start();
		} else {
			myBlinkTimer.stop();
		}
	}

	@Override
	protected void doDispose() {
		// Releases the monitor and both eye players before the base class disposes, and nulls them
		// so a repeated dispose skips them.
		if (this.mySleepMonitor != null) {
			this.mySleepMonitor.dispose();
			this.mySleepMonitor = null;
		}
		if (this.myLeftEyePlayer != null) {
			this.myLeftEyePlayer.dispose();
			this.myLeftEyePlayer = null;
		}
		if (this.myRightEyePlayer != null) {
			this.myRightEyePlayer.dispose();
			this.myRightEyePlayer = null;
		}
		super.doDispose();
	}

	private EventListener onSleepChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			updateEyes();
		}
	};

	private EventListener onSnowmanVisibleChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			updateContent();
		}
	};

	private EventListener tickBlink = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (myLeftEyePlayer != null) {
				myLeftEyePlayer.gotoStartFrame();
				myLeftEyePlayer.setEndFrame(11);
				myLeftEyePlayer.setTimerActive(true);
				myLeftEyePlayer.setLoopPlayback(false);
				myRightEyePlayer.gotoStartFrame();
				myRightEyePlayer.setEndFrame(11);
				myRightEyePlayer.setTimerActive(true);
				myRightEyePlayer.setLoopPlayback(false);
			}
			scheduleNextBlink();
		}
	};

	@Override
	protected void doLandscapeContextChange(LandscapeDelta delta) {
		// A full or day change goes through updateContent, since both the season checked by
		// doNeedContent and the date used by updateFrame can change with the day; a change that
		// only affects light just recolors the existing content.
		if (delta.all || delta.dayChanged) {
			updateContent();
			updateLight();
		} else {
			if (content == null) return;
			if (delta.lightChanged) {
				updateLight();
			}
		}
	}

	@Override
	protected boolean doNeedContent() {
		// Content exists only while the part is attached, the season id is "winter" and the
		// precipitation state reports the snowman as visible.
		return isAttached && context.getMomentDay().getSeasonId().equals("winter") && context.precipitation.isSnowmanVisible();
	}

	@Override
	protected void doPlay(boolean value) {
		validatePlay();
	}
}
