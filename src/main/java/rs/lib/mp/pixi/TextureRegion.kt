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


    /**
     * A frame covering the whole texture whose size is read live from the texture.
     */
    private class TextureSizeFrame(private val texture: Texture) : Rectangle() {
        override fun getHeight(): Float {
            return texture.height
        }

        /**
         * Writes are ignored so the frame cannot drift from the texture size.
         */
        override fun setHeight(value: Float) {
            // The size always follows the texture
        }

        override fun getWidth(): Float {
            return texture.width
        }

        override fun setWidth(value: Float) {
            // The size always follows the texture
        }
    }
}
