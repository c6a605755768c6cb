package yo.lib.gl.town.street;

/**
 * A place in the street where an actor is put or heads for: a road (or a car lane) and a position
 * on it. NaN x or z means "keep the actor's current value". direction is the actor's direction
 * there (0 = keep); anchor 1 or 2 puts a walker just off the left or right end of a street.
 */
public class StreetLocation {
	public String id = null;
	public Road road = null;
	public StreetLane lane = null;
	public float x = Float.NaN;
	public float z = Float.NaN;
	/** Screen y for places off the roads (a balcony, a door clip); NaN = keep. */
	public float y = Float.NaN;
	public int direction = 0;
	public int anchor = 0;
	/**
	 * A point where a man on an avenue may meet a big threat (a car crossing), so he looks around.
	 */
	public boolean bigThreat = false;

	public StreetLocation() {
	}

	@Override
	public String toString() {
		return "StreetLocation id=" + id + ", x=" + x + ", z=" + z + ", direction=" + direction + ", anchor=" + anchor;
	}
}
