/*
 * Holds four int resource id constants as static fields; the class has no methods or state.
 */
package app.res;

public final class ResourceIds {
	public static final int id7f060084 = 2131099780;
	public static final int id7f060089 = 2131099785;
	public static final int id7f06013d = 2131099965;
	public static final int id7f06017e = 2131100030;
}
