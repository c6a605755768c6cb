package app.actionmode

/** A landscape made by the photo editor: its id (file uri) and name. */
class CreateLandscapeResult(var landscapeId: String? = null, var landscapeName: String? = null) {
    override fun toString(): String = "CreateLandscapeResult(landscapeId=$landscapeId, landscapeName=$landscapeName)"
}
