package app.res;

/**
 * The field value equals its hex name suffix read as an int.
 */
public final class MiscResourceIds {
	public static final int id7f0e000d = 2131623949;

	/** The action-mode menu: the one menu id above. */
	public static final int ACTION_MODE_MENU = id7f0e000d;
}
