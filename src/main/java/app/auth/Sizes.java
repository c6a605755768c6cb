/*
 * Holds shared size constants: a maximum of 256 and its quarter, 64.
 */
package app.auth;

public final class Sizes {
	private static int BASE_SIZE = 256;
	public static int MAX_SIZE = BASE_SIZE;
	public static int QUARTER_SIZE = MAX_SIZE / 4;

	private Sizes() {
	}
}
