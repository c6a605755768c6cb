/*
 * A dialog list entry that holds a landscape id and passes the selected flag on to DialogModel.
 */
package app.actionmode

import app.request.DialogModel

class LandscapeListEntry(selected: Boolean, landscapeId: String) : DialogModel(selected) {
    val landscapeId: String
    init {
        this.landscapeId = landscapeId
    }
}
