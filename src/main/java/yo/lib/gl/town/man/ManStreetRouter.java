package yo.lib.gl.town.man;

import java.util.ArrayList;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;
import yo.lib.gl.town.street.WelriVex;

/**
 * Plans a walk between two street locations over the town map: along the start street to an avenue
 * that crosses both streets, along that avenue to the finish street, then along it. Men never walk
 * on car streets. The result starts with the start location and ends with the finish location.
 */
public class ManStreetRouter {
	private final WelriVex myHost;

	public ManStreetRouter(WelriVex host) {
		myHost = host;
	}

	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
		ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
		buildRoute(start, finish, route);
		return route;
	}

	public void buildRoute(StreetLocation start, StreetLocation finish, ArrayList<StreetLocation> route) {
		route.add(start);
		if (finish == null || finish == start) {
			return;
		}
		Road from = roadOf(start);
		Road to = roadOf(finish);
		if (from != null && to != null && from != to) {
			if (from instanceof Street && to instanceof Street) {
				Avenue avenue = findCommonAvenue((Street) from, (Street) to, start.x);
				if (avenue != null) {
					route.add(avenuePoint(avenue, (Street) from, start));
					route.add(avenuePoint(avenue, (Street) to, start));
				}
			} else if (from instanceof Avenue && to instanceof Street) {
				if (crosses((Avenue) from, (Street) to)) {
					route.add(avenuePoint((Avenue) from, (Street) to, start));
				}
			} else if (from instanceof Street && to instanceof Avenue) {
				if (crosses((Avenue) to, (Street) from)) {
					route.add(avenuePoint((Avenue) to, (Street) from, start));
				}
			} else if (from instanceof Avenue && to instanceof Avenue) {
				// Two avenues: go over a walking street that crosses both.
				for (Street street : myHost.streets) {
					if (street instanceof CarStreet) continue;
					if (crosses((Avenue) from, street) && crosses((Avenue) to, street)) {
						route.add(avenuePoint((Avenue) from, street, start));
						route.add(avenuePoint((Avenue) to, street, start));
						break;
					}
				}
			}
		}
		route.add(finish);
	}

	private Road roadOf(StreetLocation location) {
		if (location.road != null) return location.road;
		if (location.lane != null) return location.lane.street;
		if (!Float.isNaN(location.z)) return myHost.findStreetForZ(location.z);
		return null;
	}

	private boolean crosses(Avenue avenue, Street street) {
		for (Intersection intersection : avenue.intersections) {
			if (intersection.street == street) return true;
		}
		return false;
	}

	/**
	 * The avenue crossing both streets that is nearest to x (any, if x is NaN).
	 */
	private Avenue findCommonAvenue(Street a, Street b, float x) {
		Avenue best = null;
		float bestDistance = Float.MAX_VALUE;
		for (Avenue avenue : myHost.avenues) {
			if (!crosses(avenue, a) || !crosses(avenue, b)) continue;
			float d = Float.isNaN(x) ? 0 : Math.abs(avenue.getXForZ(a.z1, 0) - x);
			if (d < bestDistance) {
				bestDistance = d;
				best = avenue;
			}
		}
		return best;
	}

	/**
	 * The point where a walker passes from the street onto the avenue (or back).
	 */
	private StreetLocation avenuePoint(Avenue avenue, Street street, StreetLocation start) {
		StreetLocation point = new StreetLocation();
		point.road = avenue;
		float z = (street.z1 + street.z2) / 2;
		point.z = z;
		point.x = avenue.getXForZ(z, 0);
		return point;
	}
}
