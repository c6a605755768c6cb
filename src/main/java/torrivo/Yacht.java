/*
 * Drives one yacht sailing across a sea channel chosen by index. On attach it builds a scaled
 * actor in that channel's container and subscribes to the ticker, which advances the slide tween.
 * startSailing must run after attach, because it creates the tween that the tick listener
 * advances. The spawner calls it right after adding the yacht. When a tween ends uncancelled, the
 * yacht hands itself back to the spawner to be replaced. Speed follows the spawner's wind factor,
 * and lighting follows distance.
 */
package torrivo;

import rs.lib.gl.actor.ActorSlideBehavior;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.TextureQuad;
import rs.lib.script.Script;

import app.landscape4.LandscapeDelta;
import app.random.RandomUtils;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class Yacht extends LandscapePart {

	/**
	 * Index into SeaLandscapePart.channelSpecs and into the landscape's channel containers.
	 */
	private int index;
	private YachtActor yachtDob;
	private ActorSlideBehavior moveTween;

	public Yacht (int index) {
		this.index = index;
	}

	private void updateYachtSpeed () {
		float scale = getVectorScale();
		yachtDob.setSpeed(((YachtSpawner)parent).getWindSpeedFactor() * scale);
	}

	private void update () {
		updateYachtSpeed();
		updateLight();
	}

	private void updateLight () {
		setDistanceColorTransform(dob, yachtDob.getWorldZ(), "snow");
	}

	public void restart () {
		startSailing(false);
	}

	/**
	 * On the first run the yacht appears at a random point mid-channel; on a restart it enters
	 * from the edge it sails away from. The speed is set before the side is picked because the
	 * side depends on the sign of vx.
	 */
	public void startSailing (boolean first) {
		float s = getVectorScale();
		ChannelSpec cs = SeaLandscapePart.channelSpecs[index];
		// Depth is redrawn on every run, so each crossing can use a different lane inside the
		// channel's depth range.
		float z = RandomUtils.randomFloatBetween(cs.minZ, cs.maxZ);
		yachtDob.setWorldZ(z);
		yachtDob.reflectZ();
		updateYachtSpeed();
		updateLight();
		float x;
		if (first) x = RandomUtils.randomFloatBetween(cs.startX, cs.endX);
		else {
			x = yachtDob.vx > 0 ? cs.startX : cs.endX;
		}
		yachtDob.setScreenX(x * s);
		yachtDob.setWorldY(SeaLandscapePart.horizonY * s);

		// A fresh tween per crossing, so a cancelled or finished one is never reused.
		ActorSlideBehavior moveTween = new ActorSlideBehavior(yachtDob);
		this.moveTween = moveTween;
		moveTween.startX = cs.startX * s;
		moveTween.endX = cs.endX * s;
		moveTween.onFinishCallback = tweenEndListener;
		moveTween.setPlay(isPlay());
		moveTween.start();
	}

	@Override
	protected void doAttachDob () {
		YachtSpawner p = (YachtSpawner)parent;
		SeaLandscapePart landscape = p.getLandscape2();
		DisplayObjectContainer container = landscape.getChannelContainers()[index];

		TextureQuad texture = (TextureQuad)buildDobForKey("Yaht");
		// A missing texture leaves dob null; the spawner treats that as a failed spawn and removes
		// the yacht.
		if (texture == null) {
			return;
		}

		YachtActor yachtDob = new YachtActor(texture);
		this.yachtDob = yachtDob;
		container.addChild(yachtDob);
		// Twice the vector scale.
		float scale = getVectorScale() * 4f/2;
		yachtDob.setScale(scale);
		yachtDob.setProjector(p.getLandscape2().getParallax());
		dob = createdDob = yachtDob;
		context.ticker.onTick.add(tickListener);
	}

	@Override
	protected void doDetach () {
		// Unsubscribing first stops ticks from reaching a cancelled tween.
		context.ticker.onTick.remove(tickListener);
		if (moveTween != null) {
			// Cancelling sets isCancelled, so tweenEndListener ignores this ending and does not
			// ask for a replacement.
			moveTween.cancel();
			moveTween = null;
		}
	}

	@Override
	protected void doLandscapeContextChange (LandscapeDelta ldelta) {
		// Weather changes the wind, so speed and light are both refreshed; a light-only change
		// leaves speed alone.
		if (ldelta.all || ldelta.weatherChanged) {
			update();
		}
		else {
			if (ldelta.lightChanged) updateLight();
		}
	}

	@Override
	protected void doPlay (boolean value) {
		if (moveTween != null) moveTween.setPlay(value);
	}

	private EventListener tickListener = new EventListener<Event>() {

		@Override
		public void onEvent (Event event) {
			long t = context.ticker.getTime();
			moveTween.tick(t);
		}
	};

	private Script.OnFinishListener tweenEndListener = new Script.OnFinishListener() {

		@Override
		public void onEvent (Script tween) {
			// Only a crossing that ended naturally leads to replacement; the spawner disposes this
			// yacht and may add a new one.
			if (moveTween.isCancelled) return;
			YachtSpawner spawner = (YachtSpawner)parent;
			spawner.replaceYacht(Yacht.this);
		}
	};

}
