/*
 * Holds the showcase catalog as a list of group models. It is filled either from a stored entity
 * plus its group rows (read) or from freshly fetched server JSON (updateWithServerJson). Both
 * paths set serverJsonString and serverModel, rebuild groups, then refill the private
 * id-to-landscape map. updateWithServerJson checks that map before refilling it to find landscape
 * ids not seen before, and flags those later on the main dispatcher. isLoaded turns true only once
 * serverModel has been assigned by one of these paths.
 */
package yo.lib.model.landscape.api.showcase.model

import app.config2.DebugFlags
import app.config2.Dispatcher
import app.config2.ErrorReporter
import app.config2.Log2
import app.datetime.TimeUtils
import app.json2.JsonUtils
import app.math.AppUtil
import app.widget.store.LandscapeGroup
import store.ShowcaseEntity
import kotlinx.serialization.json.JsonElement
import landscape.url.LandscapeUrls
import yo.lib.model.repository.YoRepository
import yo.lib.mp.gl.landscape.model.LandscapeInfo
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection
import java.util.concurrent.TimeUnit

class ShowcaseModel {
    /**
     * Version timestamp of the showcase.
     */
    var timestamp: Long = 0L
    var versionCheckTimestamp = 0L
    var id: Long = 0
    var groupCount: Long = 0
    lateinit var serverJsonString: String

    lateinit var serverModel: ServerShowcaseModel

    var groups: MutableList<GroupModel> = mutableListOf()

    /**
     * Landscape models of all groups.
     * Key is ShowcaseLandscapeModel.id.
     */
    private val shortIdToLandscapeModel = HashMap<Int, ShowcaseLandscapeModel>()

    val isLoaded: Boolean
        get() {
            AppUtil.flushQueue()
            return ::serverModel.isInitialized

        }

    /**
     * If version check timeout reached.
     */
    val isVersionCheckTimedOut: Boolean
        get() {
            AppUtil.flushQueue()
            val timeout = if(DebugFlags.isDebug) TimeUnit.MINUTES.toMillis(60) else TimeUnit.DAYS.toMillis(1)
            // Compares against the repository's showcase model rather than this instance's own
            // field; the timeout is 3,600,000 ms in debug and 86,400,000 ms otherwise.
            return System.currentTimeMillis() - YoRepository.showcaseRepository.showcaseModel.versionCheckTimestamp > timeout
        }

    fun read(entity: ShowcaseEntity, groupEntities: List<LandscapeGroup>) {
        AppUtil.flushQueue()
        id = entity.id
        timestamp = TimeUtils.parseTimestamp(entity.timestamp)
        groupCount = entity.groupCount
        versionCheckTimestamp = entity.versionCheckTimestamp
        // Without stored server JSON only the header fields are set: serverModel stays
        // uninitialized, so isLoaded stays false and groups keeps its previous contents.
        val json: String = entity.serverJson ?: return
        serverJsonString = json
        var jsonElement: JsonElement? = null
        try {
            jsonElement = JsonUtils.parse(serverJsonString)
        } finally {
            // The raw text goes to error reports whether parsing succeeded or not
            ErrorReporter.instance.setCustomKey("text", serverJsonString)
        }
        // If parsing throws, the exception leaves read after the finally has recorded the text, so
        // this line runs only after a parse that did not throw.
        serverModel = ServerShowcaseModel.fromJson(jsonElement!!)
        val groupList = mutableListOf<GroupModel>()
        groups = groupList
        for (groupEntity in groupEntities) {
            val groupModel = GroupModel()
            // Group rows whose id has no server group are skipped, so groups holds only ids
            // present in both sources, in the order of groupEntities.
            val serverGroup = serverModel.groupMap()[groupEntity.groupId]
            if (serverGroup == null) continue
            groupModel.read(serverGroup, groupEntity)
            groups.add(groupModel)
        }

        updateLandscapeMap()
    }

    fun updateWithServerJson(serverJsonString: String, serverModel: ServerShowcaseModel) {
        AppUtil.flushQueue()
        this.serverJsonString = serverJsonString
        this.serverModel = serverModel
        timestamp = TimeUtils.parseTimestamp(serverModel.versionTimestamp)
        groupCount = serverModel.totalGroupCount.toLong()

        val now = System.currentTimeMillis()
        val newLandscapes = mutableListOf<Int>()
        val oldGroups = groups
        val newGroups = mutableListOf<GroupModel>()
        groups = newGroups
        for (serverGroup in serverModel.groups) {
            val groupModel = GroupModel()
            groupModel.groupId = serverGroup.id
            groupModel.serverModel = serverGroup
            // Carrying over localModel keeps a group's existing local state across server updates.
            val oldGroupModel = oldGroups.firstOrNull { it.groupId == groupModel.groupId }
            if (oldGroupModel != null) {
                groupModel.localModel = oldGroupModel.localModel
                // Runs before updateLandscapeMap, so the map still holds the previous landscapes;
                // with old ids {1,2} and a server group listing 1,2,3, only 3 is collected.
                // Landscapes of groups that did not exist before are never collected.
                val newLandscapeIds = collectNewLandscapeIds(serverGroup)
                newLandscapes.addAll(newLandscapeIds)
            } else if (!oldGroups.isEmpty()) {
                groupModel.localModel.timestamp = now
                groupModel.localModel.isNew = true
                groupModel.localModel.isNotified = false
            }

            groups.add(groupModel)
        }
        updateLandscapeMap()

        Log2.logWithTag("ShowcaseModel", "updateWithServerJson: groups=" + groups.size)
        if (!newLandscapes.isEmpty()) {
            // Marking is deferred to the main dispatcher, so it happens after this method returns,
            // using the list captured by the lambda.
            Dispatcher.main().post {
                Log2.logWithTag("ShowcaseModel", "updateWithServerJson: new landscapes " + newLandscapes.size)
                markNewLandscapes(newLandscapes)
            }
        }
    }

    /**
     * Collects landscape ids that are not found in the map in the given group model.
     */
    private fun collectNewLandscapeIds(serverModel: ServerGroupModel): MutableList<Int> {
        val result = ArrayList<Int>()
        for (server in serverModel.landscapes) {
            val id = server.id
            if (shortIdToLandscapeModel[id] == null) result.add(id)
        }
        return result
    }

    /**
     * Marks the given landscapes as new and not notified.
     */
    internal fun markNewLandscapes(landscapeIds: List<Int>) {
        val now = System.currentTimeMillis()
        landscapeIds.forEach {
            // Each id becomes a short landscape URL; a missing info is created and registered in
            // the collection before it is flagged.
            val landscapeUrl = LandscapeUrls.buildShortUrl(it.toString())
            var landscapeInfo = LandscapeInfoCollection.get(landscapeUrl)
            if (landscapeInfo == null) {
                landscapeInfo = LandscapeInfo(landscapeUrl)
                LandscapeInfoCollection.put(landscapeInfo)
            }
            landscapeInfo.isNew = true
            landscapeInfo.isNotified = false
            landscapeInfo.timestamp = now
        }
    }
    /**
     * Refills the `shortIdToLandscapeModel` cache from the server models of all groups.
     */
    private fun updateLandscapeMap() {
        // Clearing first drops landscapes of groups that disappeared; an id listed in several
        // groups ends up mapped to the model from the last group iterated.
        shortIdToLandscapeModel.clear()
        for (group in groups) {
            val landscapes = group.serverModel.landscapes
            for (landscape in landscapes) {
                shortIdToLandscapeModel[landscape.id] = landscape
            }
        }
    }
}
