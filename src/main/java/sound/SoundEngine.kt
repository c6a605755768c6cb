package sound

import app.assets.AssetManager2

/**
 * The sound assets a landscape plays from (under assetsPath), shared by its sound pools.
 */
open class SoundEngine(assetsPath: String) : AssetManager2(assetsPath)
