/*
 * Composite task that resolves an abstract location id, downloads its location info only when it
 * is not already known, then loads current weather and, if needed, a different landscape for the
 * host. doStart hides the host, and doInit queues a main-thread task that starts the info lookup.
 * loadLandscape adds the weather task and picks the landscape id. That runnable task's finish
 * callback closes and replaces the landscape when its id differs. doFinish shows the host again
 * unless cancelled and installs any newly loaded landscape.
 */
package app.scene.control;

import app.location.LocationInfo;
import app.location.LocationInfoCollection;
import app.location.LocationInfoDownloadTask;
import app.location.LocationPoint;

import app.core.HostController;

import core.AppContext;

import weather.WeatherLoadTask;
import weather.WeatherRequest;

import kotlin.Unit;

import app.device2.Assertions;

import app.host.LocationHostModel;

import app.moment.MomentModel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import rs.lib.task2.CompositeTask;
import rs.lib.task2.RunnableTask;
import rs.lib.task2.Task2;
import rs.lib.task2.TaskEvent;

import app.config2.Action;

import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

/**
	Load weather and landscape for given abstract location.
 */
public class SelectLocationTask extends CompositeTask {
	private LocationInfoDownloadTask infoDownloadTask;
	private LandscapeLoadTask loadTask;
	private String abstractId;
	private LandscapeHost host;
	private String selectedLandscapeId;
	/**
	 * Read only in loadLandscape, so setPreferredLandscapeId must be called before that runs to
	 * override the resource lookup.
	 */
	private String preferredLandscapeId;
	
	public SelectLocationTask(LandscapeHost host, String abstractId) {
		this.host = host;
		this.abstractId = abstractId;
		setUserCanCancel(true);
		setName("SelectLocationTask, abstractId=" + abstractId);
	}
	
	private void requestLocationInfo() {
		String location = HostController.getInstance().getModel().getUserProfile().resolveId(abstractId);
		LocationInfo info = LocationInfoCollection.findById(location);
		if (info != null) {
			loadLandscape();
			return;
		}
		LocationPoint point = new LocationPoint(location);
		point.label = "SelectLocationTask";
		infoDownloadTask = new LocationInfoDownloadTask(point);
		infoDownloadTask.setName("LocationInfoDownloadTask from SelectLocationTask");
		infoDownloadTask.onFinishSignal.add(infoDownloadListener );
		add(infoDownloadTask, true);
	}
	
	private EventListener infoDownloadListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event event) {
			// The field is cleared before anything else, so a later cancellation in doFinish skips
			// a download that already finished; on failure nothing more is loaded.
			LocationInfoDownloadTask task = infoDownloadTask;
			infoDownloadTask = null;
			task.onFinishSignal.remove(this);

			if (!task.isSuccess()) return;

			loadLandscape();
		}
		
	};
	
	private void loadLandscape() {
		AppContext.getInstance().checkMainThread();
		LocationHostModel hostModel = HostController.getInstance().getModel();
		AppContext.getInstance().checkModelReady();
		WeatherRequest weatherRequest = hostModel.getUserProfile().createRequest(abstractId, "current");
		weatherRequest.clientItem = "selectLocationTask";
		WeatherLoadTask weatherLoadTask = new WeatherLoadTask(weatherRequest);
		weatherLoadTask.setName(weatherLoadTask.getName() + " from onLocationInfoKnown.SelectLocationTask");
		weatherLoadTask.setTimeoutMs(2000L);
		weatherLoadTask.setUserCanRetryAfterError(false);
		add(weatherLoadTask, true);
		
		// A preferred id wins; otherwise the resource holder maps the abstract id to a landscape
		// id.
		selectedLandscapeId = preferredLandscapeId;
		if (selectedLandscapeId == null) {
			selectedLandscapeId = HostController.getInstance().getResourceHolder().findLandscapeId(abstractId);
		}
		host.getContext().getEnvironmentModel().selectLocation(abstractId);
	}
	
	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		if (isCancelled()) {
			// Cancelling the download is posted to the main thread and the field is checked again
			// there, since the finish listener may clear it before the action runs; the host stays
			// hidden on this path.
			if (infoDownloadTask != null) {
				AppContext.getInstance().getMainThread().post(new Action<Unit>() {
					@Override
					public Unit invoke() {
						if (infoDownloadTask != null && infoDownloadTask.isRunning()) {
							infoDownloadTask.cancel();
						}
						return null;
					}
					
				});
			}
			return;
		}

		host.setVisible(true);
		// The host is shown even after an error, but a new landscape is installed only on success
		// and only if a load task was started.
		if (getError() != null) return;
		
		LandscapeLoadTask lt = loadTask;
		if (lt != null) {
			host.setLandscape(lt.landscape);
		}
	}

	@Override
	protected void doInit() {
		super.doInit();
		// requestLocationInfo must run on the main thread, which loadLandscape checks.
		Task2 t = new RunnableTask(AppContext.getInstance().getMainThread(), () -> {
			SelectLocationTask.this.requestLocationInfo();
		});
		
		t.onFinishCallback = loadFinishListener;
		add(t);
	}
	 
	@Override
	protected void doStart() {
		host.setVisible(false);
		super.doStart();
	}
	
	private Task2.FinishCallback loadFinishListener = new Task2.FinishCallback() {
		
		@Override
		public void onFinish(TaskEvent e) {
			if (!e.getTask().isSuccess()) return;
			loadTask = null;
			// When the current landscape's id differs from the chosen one, it is closed, the
			// moment model's location is marked fully changed, and a load task for the chosen id
			// is added. When the ids match, only the marking happens.
			String lastLoadedLandscapeId = host.getLandscape().requestInfo().getId();
			if (!Assertions.equal(lastLoadedLandscapeId, selectedLandscapeId)) {
				host.closeLandscape();
			}
			
			MomentModel m = host.getContext().getMomentModel();
			m.getLocation().getPendingUpdates().allChanged = true;
			m.cancelValidation();

			if (Assertions.equal(lastLoadedLandscapeId, selectedLandscapeId)) return;
			
			loadTask = LandscapeLoadTaskFactory.build(host.getContext(), selectedLandscapeId);
			add(loadTask, true);
		}
	};

	public String getAbstractId() {
		return abstractId;
	}

	public void setPreferredLandscapeId(String value) {
		preferredLandscapeId = value;
	}
}
