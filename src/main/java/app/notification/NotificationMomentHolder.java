/*
 * Holds a dedicated LocationController tagged "notification" with its weather cache on, a
 * MomentModel built on it, and a Moment assigned from the model's moment at construction.
 */
package app.notification;

import app.location.LocationController;
import app.moment.MomentModel;
import app.core.HostController;

import rs.lib.mp.time.Moment;

public class NotificationMomentHolder {
	private MomentModel momentModel;
	private Moment moment = new Moment();
	private LocationController location;

	NotificationMomentHolder() {
		location = new LocationController(HostController.getInstance().getModel().getLocationManager(), "notification");
		location.updater.weatherCache.setEnabled(true);
		momentModel = new MomentModel(location, "Notification moment model");
		momentModel.cancelValidation();
		moment.assign(momentModel.moment);
	}

	/**
	 * Disposes the model before the location it uses; the getters then return null.
	 */
	public void dispose() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}

	public LocationController getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}

	Moment getMoment() {
		return moment;
	}
}
