/*
 * Background task that copies every appdata file record from the host database into a list.
 */
package yo.lib.model.appdata;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;

import app.widget.store.AppdataFile;

import rs.lib.task.ThreadTask;

public final class LoadAppdataFileEntities extends ThreadTask<Object> {
	private final List<AppdataFile> entities = new ArrayList();

	@Override
	protected void doRun() {
		for(AppdataFile entity : AppHost.shared.get().getDatabase().getAppdataFileDao().getAll()) {
			this.getEntities().add(entity);
		}

	}

	/**
	 * Filled during doRun and returned live, so read it only after the task has finished.
	 */
	public final List<AppdataFile> getEntities() {
		return this.entities;
	}
}
