/*
 * Builds the concrete sheet or sprite for the clouds, rain, rainbow, snow and stars from a texture
 * and returns each one as its base type, so that callers depend only on that type.
 */
package app.texture.factory

import app.effects.StarSheet
import app.effects.StarSprite
import app.interpolator.RainSheet
import app.interpolator.RainSheetBase
import app.interpolator.SnowSheet
import app.interpolator.SnowSheetBase
import app.rainbow.RainbowRenderable
import app.sky.clouds.CloudSheetBase
import app.sky.clouds.DoubleBitmapCloudSheet
import rainbow.RainbowSprite
import rs.lib.mp.pixi.Texture

object TextureFactory {
	fun createTexture(texture: Texture): CloudSheetBase {
		return DoubleBitmapCloudSheet(texture)
	}

	fun createRainSheet(texture: Texture): RainSheetBase {
		return RainSheet(texture)
	}

	fun createRainbow(texture: Texture): RainbowSprite {
		return RainbowRenderable(texture)
	}

	fun createSnowSheet(texture: Texture): SnowSheetBase {
		return SnowSheet(texture)
	}

	fun createStarSheet(texture: Texture): StarSheet {
		return StarSprite(texture)
	}
}
