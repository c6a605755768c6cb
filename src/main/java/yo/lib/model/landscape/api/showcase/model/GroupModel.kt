/*
 * Joins a server group description with local state parsed from a stored LandscapeGroup entity's
 * JSON; read must run before serverModel is accessed, because that field is lateinit.
 */
package yo.lib.model.landscape.api.showcase.model

import app.math.AppUtil
import app.widget.store.LandscapeGroup
import app.json2.JsonUtils

class GroupModel {
    var groupId: Long = 0
    lateinit var serverModel: ServerGroupModel
    var localModel = LocalGroupModel()

    fun read(serverModel: ServerGroupModel, entity: LandscapeGroup) {
        AppUtil.flushQueue()
        val json = JsonUtils.parse(entity.json)
        localModel = LocalGroupModel.fromJson(json)
        groupId = entity.id
        this.serverModel = serverModel
    }
}
