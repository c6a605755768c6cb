package yo.lib.gl.town.car;

/**
 * Honk sound sets of the town vehicles.
 */
public class CarSound {
	public static final String[] CUTE = new String[]{"honk-cute-01", "honk-cute-02"};
}
