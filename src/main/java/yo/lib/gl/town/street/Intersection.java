package yo.lib.gl.town.street;

/**
 * Where a street crosses an avenue. Built from indices (within the streets and within the avenues
 * of the map); the street and avenue are set when the map is built.
 */
public class Intersection {
	public int streetIndex;
	public int avenueIndex;
	public Street street;
	public Avenue avenue;

	public Intersection(int streetIndex, int avenueIndex) {
		this.streetIndex = streetIndex;
		this.avenueIndex = avenueIndex;
	}

	@Override
	public String toString() {
		return "Intersection street=" + streetIndex + ", avenue=" + avenueIndex;
	}
}
