/*
 * Manages the seats of a bench that has one or two seats. A man first reserves a seat, which sets
 * the seat's X inside screenXRange and subscribes to the man's disposal. Then enter runs a
 * ManBenchScript on the man, which marks the seat occupied and sits him down. A seat is released
 * when that script finishes, when its man is disposed, or when the bench is disposed.
 * isGoodCondition combines emptiness, weather and temperature, and the script checks it to decide
 * whether the man should leave early.
 */
package yo.lib.gl.town.bench;

import app.config2.FloatRange;

import java.util.ArrayList;

import app.config2.Log2;
import app.precipitation.Precipitation;

import rs.lib.gl.actor.ActorEvent;
import rs.lib.mp.event.EventListener;

import weather.CurrentWeather;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.man.Man;

public class BenchPart extends StaticObjectPart {
	public ExitHandler exitHandler;
	public float seatPopulateMaxChance = .5f;
	/**
	 * Lowest feels-like temperature still counted as good weather. A reading equal to it passes.
	 */
	public float goodTemperature = -15;
	public boolean goodWeatherOnly = true;
	public ArrayList<BenchSeat> seats;
	public float z;
	public float seatScreenY;
	public FloatRange screenXRange;


	public BenchPart (String localId, float worldZ, int seatCount) {
		super(localId, worldZ);
		seats = new ArrayList<BenchSeat>(seatCount);
		for (int i = 0; i < seatCount; i++) {
			seats.add(i, new BenchSeat(this));
		}
	}

	private int findReservedSeatCount () {
		int n = seats.size();
		int count = 0;
		for (int i = 0; i < n; i++) {
			BenchSeat t = seats.get(i);
			if (t.isReserved()) count++;
		}
		return count;
	}

	private BenchSeat findSeatForMan (Man man) {
		int n = seats.size();
		for (int i = 0; i < n; i++) {
			BenchSeat t = seats.get(i);
			if (t.man == man) return t;
		}
		return null;
	}

	@Override
	protected void doDispose () {
		int n = seats.size();
		for (int i = 0; i < n; i++) {
			BenchSeat t = seats.get(i);
			// Each reserved seat is released before the list is cleared, so its man's disposal
			// listener is removed.
			if (t.isReserved()) releaseSeat(t);
		}
		seats.clear();
	}

	public void enter (BenchSeat seat) {
		ManBenchScript script = new ManBenchScript(this, seat);
		seat.man.runScript(script);
	}

	public int getSeatCount () {
		return seats.size();
	}

	public boolean haveVacantSeat () {
		int reservedCount = findReservedSeatCount();
		// True when at least one seat is unreserved. For example, 2 seats with 1 reserved gives
		// true.
		return seats.size() != reservedCount;
	}

	public boolean isGoodCondition () {
		return !isEmpty() && (!goodWeatherOnly || isGoodWeather());
	}

	public boolean isGoodWeather () {
		CurrentWeather w = getContext().getWeather();
		float t = w.feelsLike.getValue();
		Precipitation precipitation = w.sky.precipitation;
		boolean goodWeather;
		// Rain or hail makes the weather bad, and so does a feels-like value below
		// goodTemperature. With the default of -15, a reading of -20 fails and -15 passes.
		goodWeather = !(precipitation.isRain() || precipitation.isHail()) && !(t < goodTemperature);
		return goodWeather;
	}

	public void releaseSeat (BenchSeat seat) {
		seat.man.onDisposed.removeListener(onManDisposed);
		seat.occupied = false;
		seat.man = null;
	}

	public BenchSeat reserveSeat (Man man) {
		int n = seats.size();
		// Only one- and two-seat benches are handled, and any other count logs a warning and
		// returns null. With two free seats the side is picked at random. With one seat taken the
		// other index is chosen, and with both taken reserveSeatForIndex returns null.
		if (n == 1) {
			return reserveSeatForIndex(man, 0);
		} else if (seats.size() == 2) {
			int reservedCount = findReservedSeatCount();
			if (reservedCount == 0) {
				return reserveSeatForIndex(man, Math.random() < 0.5 ? 0 : 1);
			} else {
				return reserveSeatForIndex(man, seats.get(0).isReserved() ? 1 : 0);
			}
		} else {
			Log2.warning("Unexpected seat count, value=" + seats.size());
			return null;
		}
	}

	public BenchSeat reserveSeatForIndex (Man man, int index) {

		BenchSeat t = seats.get(index);
		// An already reserved seat gives null. The seat is marked occupied only later, when the
		// bench script starts.
		if (t.isReserved()) return null;

		// reserve
		t.man = man;
		man.onDisposed.addEventListener(onManDisposed);

		// Seat X comes from screenXRange: a single seat sits at its midpoint, and two seats sit at
		// its start and end.
		if (seats.size() == 1) t.setX(screenXRange.getMidpoint());
		if (seats.size() == 2) {
			if (index == 0) {
				t.setX(screenXRange.getStart());
			} else {
				t.setX(screenXRange.getEnd());
			}
		}

		return t;
	}

	private EventListener<ActorEvent> onManDisposed = new EventListener<ActorEvent>() {
		public void onEvent (ActorEvent e) {

			Man man = (Man)e.actor;
			BenchSeat seat = findSeatForMan(man);
			// The listener is added only when a seat is reserved and is removed on release, so
			// failing to find the man is treated as a broken state.
			if (seat == null) throw new IllegalStateException("seat not found for man");
			releaseSeat(seat);
		}
	};

	/**
	 * ManBenchScript calls this when a sitting man finishes without being cancelled, before his
	 * seat is released.
	 */
	public interface ExitHandler {
		public void onExit (BenchSeat seat, Man man);
	}
}
