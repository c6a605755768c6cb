package app.res;

/**
 * The field value equals its hex name suffix read as an int.
 */
public final class MiscResourceIds {
	public static final int id7f0e000d = 2131623949;
}
