/*
 * Recursively deletes the local folder of a landscape, whose path is built from its short id. A
 * failed deletion is reported along with the folder's absolute path and is not thrown, so the task
 * still runs to completion.
 */
package yo.lib.gl.stage.landscape;

import app.config2.ErrorReporter;

import java.io.File;

import app.file.ExecuteTask;
import app.file.FileUtils;

import landscape.url.LandscapeUrls;

import rs.lib.task2.TaskEvent;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

public class RemoveLandscapeFilesTask extends ExecuteTask<Object> {
    private final String myLandscapeId;

    public RemoveLandscapeFilesTask(String landscapeId) {
        myLandscapeId = landscapeId;
    }

    @Override
    protected void doFinish(TaskEvent e) {
    }

    @Override
    protected void doRun() {
        String shortLandscapeId = PhotoLandscape.parseShortId(myLandscapeId);
        String landscapePath = LandscapeUrls.buildLandscapePath(shortLandscapeId);
        File folder = new File(landscapePath);
        boolean success = FileUtils.deleteRecursive(folder);
        if (!success) {
            ErrorReporter.putExtra("downloadDir", folder.getAbsolutePath());
            ErrorReporter.report(new IllegalStateException("landscape delete failed"));
        }
    }
}
