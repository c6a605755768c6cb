/*
 * Coordinates men moving between a street, a bench and a door. install plugs in a bench exit
 * handler and a door spawn handler, and createEntryScript picks the script for a man arriving at
 * the door. Scripts passing through the door raise a shared busy flag when they start and clear it
 * when they finish, and setBusy passes each change to the gate. While busy, arrivals go to a free
 * seat, and seated men never leave through the door.
 */
package app.town2;

import java.util.ArrayList;

import app.config2.Log2;
import rs.lib.script.Script;
import rs.lib.script.ScriptSequence;
import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

/**
 * Controls people disappearing from street into the door
 * and spawning back to the street from the door
 */
public class DoorTraffic {
	public Street street;
	public BenchPart bench;
	public DoorLocation doorLocation;
	public GateLocation gate;
	/**
	 * Target z for the door script that brings a man out to stand, and the base of the z offset in
	 * createSeatRoute.
	 */
	private float doorZ;
	/**
	 * Changed only through setBusy, which also passes it on to the gate.
	 */
	private boolean busy;

	public DoorTraffic(Street street, BenchPart _bench, DoorLocation doorLocation, GateLocation _gate, float doorZ) {
		this.street = street;
		bench = _bench;
		this.doorLocation = doorLocation;
		this.gate = _gate;
		this.doorZ = doorZ;
	}

    private BenchPart.ExitHandler exitHandler = new BenchPart.ExitHandler() {
        @Override
        public void onExit (BenchSeat seat, Man man) {
            // A seated man leaves through the door only when the door is idle and a 50% draw
            // succeeds. Otherwise he walks past the door and back onto the street.
            Script script = ((Math.random() < 0.5) && !busy) ? createExitRoute(seat) : createSpawnRoute(seat);
            man.runScript(script);
        }
    };

    private void onRouteStarted(Script.Signal signal) {
		setBusy(true);
	}

	private void onRouteFinished(Script.Signal signal) {
		setBusy(false);
	}

	private DoorLocation.SpawnHandler spawnHandler = new DoorLocation.SpawnHandler() {

        @Override
        public void handleSpawn(DoorLocation loc, Man man) {

            // Busy is only logged; the spawn goes ahead anyway.
            if (busy){
                Log2.log("Door is busy");
            }

            doorLocation.door.spawnMan(man);

            Script script;

            // The random draw is tested last, so it is made only when the man can sit front and
            // the bench checks pass.
            if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && (Math.random() < 0.5)) {
                BenchSeat seat = bench.reserveSeat(man);
                script = createSeatScript(seat);

            }else{
                script = createStandScript(man);
            }

            // These hooks come on top of the ones the create methods attach. setBusy ignores a
            // repeated value, so two starts in a row change the gate once.
            script.onStartSignal.add((signal) -> {markBusy((Script.Signal) signal);});
            script.onFinishSignal.add((signal) -> {markIdle((Script.Signal) signal);});

            man.runScript(script);

        }

        private void markBusy(Script.Signal signal){
            setBusy(true);
        }

        private void markIdle(Script.Signal signal){
            setBusy(false);
        }
    };


	/**
	 * A cancelled return route stops here; otherwise the man goes on from the gate to a random
	 * destination.
	 */
	private void onReturnFinished(Man man, Script script) {
		if (script.isCancelled) return;
		routeToRandomFinish(man);
	}

	private void onDoorStarted(Script.Signal signal) {
		setBusy(true);
	}

	private void onDoorFinished(Script.Signal signal) {
		setBusy(false);
	}

	private void onStandStarted(Script.Signal signal) {
		setBusy(true);
	}

	/**
	 * On cancel it returns before clearing busy, so the flag is left as it is.
	 */
	private void onStandFinished(Man man, Script.Signal signal) {
		Script script = signal.script;
		if (script.isCancelled) return;
		setBusy(false);
		routeToRandomFinish(man);
	}
	
	private void onEnterStarted(Script.Signal signal) {
		setBusy(true);
	}
	
	private void onEnterFinished(Script.Signal signal) {
		setBusy(false);
	}
	
	/**
	 * The early return means the gate only hears about real changes.
	 */
	private void setBusy(boolean _busy) {
		if (busy == _busy) return;
		
		busy = _busy;
		updateGateBusy();
	}
	
	private void updateGateBusy() {
		boolean v = busy;
		gate.setBusy(v);
	}
	
	/**
	 * The route runs from the seat at bench.z to bench.z - 2, then to the door x jittered by up to
	 * enterRadius. For example, x 100, radius 8 and a draw of 0.25 give 100 + 16 * 0.25 = 104. On
	 * finish, exitDoor runs the door script unless the route was cancelled.
	 */
	private ManRouteScript createExitRoute(BenchSeat seat) {
		if (busy) Log2.log("Door is busy"); 
		
		Man man = seat.man;
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
	
		StreetLocation sl0 = new StreetLocation();
		sl0.x = seat.getX();
		sl0.z = bench.z;
		route.add(sl0);

		StreetLocation sl1 = new StreetLocation();
		sl1.x = seat.getX();
		sl1.z = bench.z - 2;
		route.add(sl1);
		
		Door door = doorLocation.door;
		StreetLocation sl2 = new StreetLocation();
		sl2.x = (float)(door.enterScreenPoint.x + 2 * door.enterRadius * (0.5 - Math.random()));
		route.add(sl2);
		
		ManRouteScript res = new ManRouteScript(man, route);
		res.onFinishCallback = (script) -> { exitDoor(man, script); };
		
		res.onStartSignal.add((signal) -> { onRouteStarted((Script.Signal) signal); });
		res.onFinishSignal.add((signal) -> { onRouteFinished((Script.Signal) signal); });

		return res;
	}
	
	/**
	 * Uses the same first three points as createExitRoute, then adds a random z on the street. It
	 * attaches no busy signals, and finishing hands the man to routeToRandomFinish.
	 */
	private ManRouteScript createSpawnRoute(BenchSeat seat) {
		Man man = seat.man;
		Door door = doorLocation.door;

		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
	
		StreetLocation sl0 = new StreetLocation();
		sl0.x = seat.getX();
		sl0.z = bench.z;
		route.add(sl0);

		StreetLocation sl1 = new StreetLocation();
		sl1.x = seat.getX();
		sl1.z = bench.z - 2;
		route.add(sl1);
		
		StreetLocation sl2 = new StreetLocation();
		
		sl2.x = (float)(door.enterScreenPoint.x + 2 * door.enterRadius * (0.5 - Math.random()));
		route.add(sl2);
		
		StreetLocation sl3 = new StreetLocation();
		sl3.road = street;
		sl3.z = ((Street) sl3.road).randomiseZ();
		route.add(sl3);
		
		ManRouteScript res = new ManRouteScript(man, route);
		res.onFinishCallback = (script) -> {onReturnFinished(man, script);};

		return res;
	}
	
	/**
	 * Runs the door script ending at z bench.z, then a route to the seat's x and into the seat.
	 * startFromCurrentLocation makes that route begin where the door script left the man.
	 */
	private ScriptSequence createSeatScript(BenchSeat seat) {
		
		if (busy) Log2.log("Door is busy");
		
		Man man = seat.man;
		ScriptSequence res = new ScriptSequence();
		
		DoorScript script = new DoorScript(man, doorLocation);
		script.direction = 4;
		script.z2 = bench.z;
		script.onStartSignal.add((signal) -> { onDoorStarted((Script.Signal) signal); });
		script.onFinishSignal.add((signal) -> { onDoorFinished((Script.Signal) signal); });
		res.add(script);
		
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
	
		StreetLocation sl0 = new StreetLocation();
		sl0.x = seat.getX();
		route.add(sl0);

		route.add(new BenchLocation(null, seat));
		ManRouteScript r2 = new ManRouteScript(man, route);
		r2.startFromCurrentLocation = true;
		res.add(r2);
		
		return res;
	}
	
	/**
	 * Brings the man out to doorZ; when the script finishes without cancel, he heads from the gate
	 * to a random finish.
	 */
	private Script createStandScript(Man man) {
		if (busy) Log2.log("Door is busy"); 
		
		DoorScript res = new DoorScript(man, doorLocation);
		res.direction = 4;
		res.z2 = doorZ;
		res.onStartSignal.add((signal) -> { onStandStarted((Script.Signal) signal); });
		res.onFinishSignal.add((signal) -> { onStandFinished(man, (Script.Signal) signal); });
		
		return res;
	}
	
	/**
	 * The route is built from the gate, not from the man's current point. A finish equal to the
	 * gate is logged but still used.
	 */
	private void routeToRandomFinish(Man man) {
		MenController menController = man.getWelriVex().getMenController();
		GateLocation gate = this.gate;
		
		StreetLocation finish = menController.randomiseRouteFinish(man, gate);
		
		if (finish == gate){
			Log2.log("start == finish");
		}
		
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		
		menController.getRouter().buildRoute(gate, finish, route);
		
		ManRouteScript script = new ManRouteScript(man, route);
		man.runScript(script);
	}
	
	/**
	 * Starts where the man stands and first moves to a z 20 to 40 beyond doorZ; doorZ 100 with a
	 * draw of 0.5 gives 100 + 20 + 10 = 130. It then goes to the seat's x, to bench.z - 1, and
	 * into the seat.
	 */
	private ManRouteScript createSeatRoute(BenchSeat seat) {
		Man man = seat.man;
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		
		StreetLocation sl0 = new StreetLocation();
		
		sl0.z = (float)(doorZ + 20 + Math.random() * 20);
		route.add(sl0);

		StreetLocation sl1 = new StreetLocation();
		sl1.x = seat.getX();
		route.add(sl1);
		
		StreetLocation sl2 = new StreetLocation();
		sl2.z = bench.z - 1;
		route.add(sl2);
		
		route.add(new BenchLocation(null, seat));
		ManRouteScript res = new ManRouteScript(man, route);
		res.startFromCurrentLocation = true;
		
		return res;
	}
	
	/**
	 * Uses the same direction value as exitDoor, but this version raises busy for its run.
	 */
	private DoorScript createDoorScript(Man man) {
		if (busy) Log2.log("Door is busy"); 
		
		DoorScript res = new DoorScript(man, doorLocation);
		res.direction = 3;
		
		res.onStartSignal.add((signal) -> { onEnterStarted((Script.Signal) signal); });
		res.onFinishSignal.add((signal) -> { onEnterFinished((Script.Signal) signal); });
		
		return res;
	}
	
	/**
	 * Runs only after an uncancelled exit route and attaches no busy hooks of its own.
	 */
	private void exitDoor(Man man, Script script) {
		if (script.isCancelled) return;
		
		DoorScript ds = new DoorScript(man, doorLocation);
		ds.direction = 3;
		man.runScript(ds);
	}
	
	public Script createEntryScript(Man man) {
		
		// While the door is busy, an arriving man goes to a seat instead of the door, as long as
		// the bench has a free seat and is in good condition.
		if (bench.isGoodCondition() && bench.haveVacantSeat() && ((man.canSitFront && (Math.random() < 0.5)) || busy)) {
			BenchSeat seat = bench.reserveSeat(man);
			return createSeatRoute(seat);
		}else{
			return createDoorScript(man);
		}
	}
	
	/**
	 * Overwrites any handlers already set; the private exitHandler and spawnHandler are reachable
	 * only through these two assignments.
	 */
	public void install() {
		bench.exitHandler = exitHandler;
		doorLocation.spawnHandler = spawnHandler;
	}
}
