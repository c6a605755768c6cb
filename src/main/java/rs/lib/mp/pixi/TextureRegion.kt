/*
 * Pairs a texture with a rectangle: either a given frame or, from the texture-only constructor, a
 * frame whose width and height always read the texture's current size.
 */
package rs.lib.mp.pixi

class TextureRegion {
    val texture: Texture
    val frame: Rectangle

    constructor(texture: Texture) {
        this.texture = texture
        this.frame = TextureSizeFrame(texture)
    }

    constructor(texture: Texture, frame: Rectangle) {
        this.texture = texture
        this.frame = frame
    }


    private class TextureSizeFrame(private val texture: Texture) : Rectangle() {
        override var height: Float
            get() = texture.height.toFloat()
            set(value) {
                // The size always follows the texture
            }

        override var width: Float
            get() = texture.width.toFloat()
            set(value) {
                // The size always follows the texture
            }
    }
}
