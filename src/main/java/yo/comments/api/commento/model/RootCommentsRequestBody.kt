package yo.comments.api.commento.model

import app.json2.JsonUtils
import kotlinx.serialization.json.JsonObject

/**
 * Body of "comment/rootlist": one page of root level comments of a page path.
 */
class RootCommentsRequestBody : CommentApiRequestBody() {
    var page: Int = 0
    var perPage: Int = 0
    var sort: String = "newest"

    override fun toJson(): JsonObject {
        val map = LinkedHashMap(super.toJson())
        JsonUtils.putInt(map, "page", page)
        JsonUtils.putInt(map, "perPage", perPage)
        JsonUtils.putString(map, "sort", sort)
        return JsonObject(map)
    }
}
