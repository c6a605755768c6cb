/*
 * Duck vessel that, once activated, plays drop animation 5 and uses its own touch sound.
 */
package app.ocean2

import animal.OceanVesselsPart
import app.ocean2.VesselActor.Companion.VesselInfo

class DuckVessel(
    oceanLife: OceanVesselsPart,
    symbolName: String,
    info: VesselInfo
) : VesselActor(oceanLife, symbolName, info) {
    init {
        animationType = 5
        soundName = "yolib/duck-08"
    }
}
