/*
 * Runs up to two seasonal walkers: a primary one that keeps re-entering the streets while the
 * controller is enabled, and, in the special season only, a secondary one that reappears after a
 * random delay each time it leaves. setEnabled picks the roles and starts both paths, spawn
 * creates or reuses the walker in a slot and sends it onto a street, and onManExit decides whether
 * a leaving walker re-enters or is disposed. The slot list, the enabled flag and the timer are
 * shared by these paths, and dispose must come last because it drops the timer.
 */
package yo.lib.gl.town.street;

import app.datetime.PeriodicTimer;
import app.dates.SeasonalVisibility;
import app.location.LocationInfo;
import app.config2.Log2;
import app.math.HexUtil;
import app.random.RandomUtils;
import app.config2.FloatRange;
import app.device2.Assertions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.town.creature.StreetWalkScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.moroz.Moroz;

/**
 * Spawns Ded Moroz and Santa Claus walkers on the streets.
 */
public class MorozClausController {

	public static final int PRIMARY = 0;

	public static final int SECONDARY = 1;

	private boolean myIsEnabled;

	private String myPrimaryName;

	private String mySecondaryName;

	private MenController myHost;

	/**
	 * Men, 0 is for premiere visible role;
	 */
	private List<Moroz> myMen = Arrays.asList(new Moroz[2]);

	/**
	 * Created once in the constructor; scheduleSecondarySpawn replaces its delay before each
	 * start, and its tick spawns the secondary walker.
	 */
	private PeriodicTimer myTimer;

	private final static FloatRange SECONDARY_SPAWN_RANGE_MS = new FloatRange(5000f, 300000f);

	private EventListener onManExit = new EventListener<ActorEvent>() {

		@Override
		public void onEvent(ActorEvent e) {
			Moroz man = (Moroz) e.actor;
			// The slot is found by list position, so this is also how PRIMARY is told from
			// SECONDARY.
			int index = myMen.indexOf(man);
			if (index == -1) {
				Log2.error("moroz not found in array");
				return;
			}
			// The walker is taken off its street location before it either re-enters or is
			// disposed.
			man.selectStreetLocation(null);
			// Only the primary walker loops back onto a street; a secondary walker, or any walker
			// once disabled, is disposed and its slot freed.
			if (myIsEnabled && index == PRIMARY) {
				enterRandomly(index, man);
			} else {
				man.onExit.remove(this);
				man.dispose();
				if (myMen.get(index) == null) {
					Log2.warning("moroz man is not found");
				}
				myMen.set(index, null);
				// A freed secondary slot is refilled only through the timer, so it reappears after
				// a new random delay rather than at once.
				if (myIsEnabled && index == SECONDARY) {
					scheduleSecondarySpawn();
				}
			}
		}
	};

	private final EventListener<Event> tick = (Event b) -> {
		spawn(SECONDARY);
	};

	public MorozClausController(MenController menController) {
		myHost = menController;
		myTimer = new PeriodicTimer(1000, 1);
		myTimer.tickSignal.add(tick);
	}

	/**
	 * Picks a random street, or, when forced visibility is on, the street at the first entry of
	 * the host's man street indices, then places the walker at a random entrance and starts a walk
	 * along that street.
	 */
	private void enterRandomly(int i, Moroz moroz) {
		Street street = myHost.randomiseStreet();
		if (SeasonalVisibility.forceVisible) {
			int index = myHost.getWelriVex().manStreetIndices.get(0);
			street = myHost.getWelriVex().streets.get(index);
		}
		StreetLocation streetLocation = myHost.randomiseStreetEntrance(street);
		moroz.selectStreetLocation(streetLocation);
		moroz.runScript(new StreetWalkScript(moroz, street));
	}

	private void scheduleSecondarySpawn() {
		myTimer.reset();
		// The float range is cast to int, so the delay is whole milliseconds between 5000 and
		// 300000.
		int delay = (int) RandomUtils.randomFloatInRange(SECONDARY_SPAWN_RANGE_MS);
		myTimer.setDelay(delay);
		myTimer.start();
	}


	/**
	 * @param i
	 *            is index in myMen, index 0 gets the role of myPrimaryName;
	 */
    public Moroz createMan(int i) {
        ClassicManFactory manFactory = myHost.getFactory();


        Moroz result = (Moroz) manFactory.createMan("moroz");
        result.toDisposeOnExit = false;
        // The role is MOROZ when "slot is 0" agrees with "primary name is moroz"; for example in
        // the special season slot 0 is MOROZ and slot 1 CLAUS, while out of season slot 0 is
        // CLAUS.
        if (Assertions.isEqual(myPrimaryName, "moroz") == (i == 0)) {
            result.role = Gentleman.MOROZ;
        } else {
            result.role = Gentleman.CLAUS;
        }

        String prefix = "claus";
        if (result.role == Gentleman.MOROZ) {
            prefix = "moroz";
        }
        ArrayList<String> tapSoundNames = new ArrayList<String>();
        // Builds three tap sound names from the role prefix and the numbers 1 to 3.
        for (int k = 0; k < 3; k++) {
            tapSoundNames.add(prefix + "-" + HexUtil.padTwoDigits(k + 1));
        }
        result.tapSoundNames = tapSoundNames.toArray(new String[tapSoundNames.size()]);

        result.getParticleHost().particleManager = myHost.getWelriVex().getParticleManager();
        result.randomise();
        // Every created walker reports its exit to onManExit, which is what keeps the primary
        // walker looping.
        result.onExit.add(onManExit);


        return result;
    }

	public void dispose() {
		if (myMen.get(PRIMARY) != null) {
			Moroz man = myMen.get(PRIMARY);
			man.selectStreetLocation(null);
			// The listener is detached before disposal, so later exits of this man no longer reach
			// the controller.
			man.onExit.remove(onManExit);
			if (!man.isDisposed()) {
				man.dispose();
			}
			myMen.set(PRIMARY, null);
		}
		if (myMen.get(SECONDARY) != null) {
			Moroz man = myMen.get(SECONDARY);
			man.selectStreetLocation(null);
			man.onExit.remove(onManExit);
			if (!man.isDisposed()) {
				man.dispose();
			}
			myMen.set(SECONDARY, null);
		}
		myTimer.tickSignal.remove(tick);
		if (myTimer.isRunning()) {
			myTimer.stop();
		}
		// No other method may be called after this, since setEnabled and scheduleSecondarySpawn
		// use myTimer.
		myTimer = null;
	}

	public void setEnabled(boolean b) {
		if (myIsEnabled == b) {
			return;
		}
		myIsEnabled = b;
		// Disabling only stops the pending secondary spawn; walkers already out stay until they
		// exit, when onManExit disposes them.
		if (!b) {
			if (myTimer.isRunning()) {
				myTimer.stop();
			}
			return;
		}
		LocationInfo li = myHost.getWelriVex().getContext().getEnvironmentModel().getCurrentInfo();
		boolean isChrist = li.isSpecialSeason();
		// Out of season only the primary slot is used, as Claus; in the special season the primary
		// is Moroz and Claus becomes the secondary.
		myPrimaryName = "claus";
		if (isChrist) {
			myPrimaryName = "moroz";
			mySecondaryName = "claus";
		}
		spawn(PRIMARY);
		// The secondary spawn is scheduled only when a secondary name is set and that slot is
		// empty.
		if (mySecondaryName != null && myMen.get(SECONDARY) == null) {
			scheduleSecondarySpawn();
		}
	}

	/**
	 * Reuses the walker already in the slot, or creates and stores one, then sends it onto a
	 * random street.
	 */
	public void spawn(int type) {
		Moroz man = myMen.get(type);
		if (man == null) {
			man = createMan(type);
			myMen.set(type, man);
		}
		enterRandomly(type, man);
	}
}
