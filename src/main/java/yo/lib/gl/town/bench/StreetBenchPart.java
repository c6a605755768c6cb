package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.WelriVex;

/**
 * A bench by a street that passers-by may head for and sit on.
 */
public class StreetBenchPart extends BenchPart {
	public final WelriVex welriVex;
	public final Street street;

	public StreetBenchPart(WelriVex welriVex, Street street, String localId, float worldZ, int seatCount) {
		super(localId, worldZ, seatCount);
		this.welriVex = welriVex;
		this.street = street;
	}

	/**
	 * Reserves a free seat for the man and gives the place in front of it, or null when the bench
	 * is full or not in use in this weather.
	 */
	public BenchLocation randomizeEntranceLocation(Man man) {
		if (!isGoodCondition() || !haveVacantSeat()) return null;
		BenchSeat seat = reserveSeat(man);
		if (seat == null) return null;
		return new BenchLocation(street, seat);
	}
}
