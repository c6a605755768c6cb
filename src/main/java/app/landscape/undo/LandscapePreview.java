/*
 * Vertical panel with a title and Select and Cancel buttons, visible only while the landscape
 * context is in preview mode. update syncs that visibility when the panel joins the stage and on
 * each landscape switch. Select stores the previewed landscape for the selected location, if it
 * differs, then leaves preview mode. Cancel reopens the landscape stored for that location and
 * leaves preview mode at once. The work hops between the app-wide and the panel's thread
 * controllers, and every queued step first checks whether the panel was disposed.
 */
package app.landscape.undo;

import app.config2.Task2;
import app.core.HostController;
import app.device2.Assertions;
import app.i18n.Localization;
import app.location.LocationController;
import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationManager2;
import app.main.AppBase;
import core.AppContext;
import kotlin.Unit;
import layout.HorizontalLayout;
import layout.Layout;
import layout.VerticalLayout;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

public class LandscapePreview extends LayoutContainer {
	private HudStage host;
	private EventListener onLandscapeSwitch;
	private EventListener onSelect;
	private EventListener onCancel;

	public LandscapePreview(HudStage host) {
		// createLayout is static because it runs before host is assigned.
		super(createLayout(host));
		this.host = host;
		onLandscapeSwitch = (EventListener<Event>) (Event b) -> {
			update();
		};
		onSelect = new EventListener<Event>() {

			@Override
			public void onEvent(Event e) {
				// Landscape and location ids are captured on tap, before any posting, so later
				// steps use those values.
				String id = host.getLandscape().getInfo().getId();
				LocationController controller = host.getApp().getModel().getLocation();
				String locationId = controller.getSelectedId();
				AppContext.getInstance().getThreadController().post(() -> applyLocation(controller, locationId, id));
			}

			private Unit applyLocation(LocationController controller, String locationId, String id) {
				if (isDisposed()) return null;

				LocationManager2 locationManager = (LocationManager2) controller.getLocationManager();
				// Throws if the resolved location id has no entry.
				LocationInfo info = LocationInfoCollection.getByIdOrThrow(locationManager.resolveId(locationId));
				String oldId = HostController.getInstance().getLocationLandscapes().getLandscapeId(locationId);
				// Location data is rewritten only when the stored landscape differs from the
				// previewed one.
				if (!Assertions.areEqual(oldId, id)) {
					info.setLandscapeId(id);
					// The location info is applied before the manager is invalidated and applied.
					info.apply();
					locationManager.invalidate();
					locationManager.apply();
				}

				Task2 task = new Task2() {
					public void run() {
						if (isDisposed()) return;

						// Preview mode is cleared on this panel's thread, after the location data
						// has been written.
						host.getLandscapeContext().previewMode = false;
						update();
					}
				};
				host.getThreadController().execute(task);
				return null;
			}
		};

		onCancel = new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				AppBase app = host.getApp();
				String locationId = app.getModel().getLocation().getSelectedId();
				AppContext.getInstance().getThreadController().execute(new Task2() {
					@Override
					public void run() {
						if (isDisposed()) return;

						String id = HostController.getInstance().getLocationLandscapes().getLandscapeId(locationId);
						Task2 task = new Task2() {
							@Override
							public void run() {
								if (isDisposed()) return;

								// Reopens the landscape id read on the app thread, back on this
								// panel's thread.
								app.openLandscape(id, false);
							}
						};
						LandscapePreview.this.getThreadController().execute(task);
					}
				});
				// Unlike Select, Cancel leaves preview mode right away, without waiting for the
				// landscape to reopen.
				host.getLandscapeContext().previewMode = false;
				update();
			}
		};
		// A non-interactive SkinButton serves as the title label.
		SkinButton title = new SkinButton(); title.setInteractive(false);
		title.init();
		title.setText(Localization.translate("Landscape") + " - " + Localization.translate("Preview"));
		title.apply();
		addChild(title);
		float uiScale = host.getStage().getUiManager().scale;
		HorizontalLayout layout = new HorizontalLayout();
		layout.setGap(20 * uiScale);
		layout.setAlign(2);
		LayoutContainer buttons = new LayoutContainer(layout);
		addChild(buttons);

		SkinButton button = new SkinButton();
		button.init();
		button.setText(Localization.translate("Select"));
		buttons.addChild(button);
		button.tapped.add(onSelect);

		button = new SkinButton();
		button.init();
		button.setText(Localization.translate("Cancel"));
		buttons.addChild(button);
		button.tapped.add(onCancel);
		buttons.apply();

		// Paired with the removal in doDispose.
		host.getLandscapeRuntime().getLandscapeHost().onLandscapeSwitch.add(onLandscapeSwitch);
	}

	private static Layout createLayout(HudStage host) {
		float uiScale = host.getStage().getUiManager().scale;
		VerticalLayout layout = new VerticalLayout();
		layout.setGap(20 * uiScale);
		layout.setAlign(5);
		return layout;
	}

	private void update() {
		setVisible(host.getLandscapeContext().previewMode);
		invalidate();
		apply();
	}

	@Override
	public void doDispose() {
		host.getLandscapeRuntime().getLandscapeHost().onLandscapeSwitch.remove(onLandscapeSwitch);
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		update();
	}
}
