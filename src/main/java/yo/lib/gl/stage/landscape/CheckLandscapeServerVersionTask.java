/*
 * Checks whether the server holds a newer version of a remote landscape than the one stored
 * locally. doInit rejects non-remote ids and then queues a JSON download of the landscape's
 * "landscape.ywlj" manifest as a subtask. When the download succeeds, its "version" is compared
 * with the local manifest's version, and a newer server version marks the landscape info as
 * pending redownload and applies the change.
 */
package yo.lib.gl.stage.landscape;

import app.config2.ErrorReporter;

import kotlinx.serialization.json.JsonObject;

import app.json2.JsonDownloadTask;
import app.json2.JsonUtils;

import landscape.url.LandscapeUrls;

import rs.lib.task2.CompositeTask;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.mp.gl.landscape.model.LandscapeInfo;
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection;
import yo.lib.mp.gl.landscape.model.LandscapeManifest;

public class CheckLandscapeServerVersionTask extends CompositeTask {
    private String landscapeId;

    public CheckLandscapeServerVersionTask(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    private void loadManifest() {
        String url = LandscapeUrls.buildFileUrl(PhotoLandscape.parseShortId(landscapeId), "landscape.ywlj");
        JsonDownloadTask manifestDownloadTask = new JsonDownloadTask(url);
        manifestDownloadTask.onFinishCallback = e -> {
            // A failed download ends the check quietly, with no flag set and no report.
            if (!manifestDownloadTask.isSuccess()) {
                return;
            }
            onManifestJsonReady(manifestDownloadTask.getObject());
        };
        add(manifestDownloadTask, false, "successive");
    }

    private void onManifestJsonReady(JsonObject json) {
        // A manifest without a "version" key counts as version 1.
        int version = JsonUtils.getInt(json, "version", 1);
        LandscapeInfo info = LandscapeInfoCollection.get(landscapeId);
        LandscapeManifest manifest = info.getManifest();
        if(manifest == null && info.getManifest() == null) {
            // A missing local manifest is reported with the landscape id attached, and the check
            // stops without changing anything.
            ErrorReporter.putExtra("landscapeId", landscapeId);
            ErrorReporter.report(new IllegalStateException("CheckLandscapeServerVersionTask, info.getManifest() is null"));
            return;
        }
        // Only a strictly newer server version triggers an update; for example, local 3 against
        // server 4 does, while 4 against 4 does not.
        boolean needUpdate = manifest.getVersion() < version;
        if (!needUpdate) return;
        info.setRedownloadPending(true);
        info.apply();
    }

    @Override
    protected void doInit() {
        super.doInit();
        // Throws during init, before any download is queued.
        if (!LandscapeInfo.isRemote(landscapeId)) {
            ErrorReporter.putExtra("landscapeId", landscapeId);
            throw new IllegalStateException("Only remote landscapes expected");
        }
        loadManifest();
    }

    public String getLandscapeId() {
        return landscapeId;
    }
}
