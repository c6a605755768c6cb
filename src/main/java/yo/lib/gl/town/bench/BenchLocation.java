package yo.lib.gl.town.bench;

import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Street;

/**
 * The spot in front of a reserved bench seat, on the given street (null when the man only walks
 * there from a door). A route that ends here makes the man sit down.
 */
public class BenchLocation extends GateLocation {
	public final BenchSeat seat;

	public BenchLocation(Street street, BenchSeat seat) {
		this.seat = seat;
		this.road = street;
		this.id = seat.bench.name;
		this.x = seat.getX();
		this.z = seat.bench.z;
	}

	@Override
	public Script createExitScript(Man man, float vectorScale) {
		return new ManBenchScript(seat.bench, seat);
	}
}
