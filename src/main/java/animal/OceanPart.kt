package animal

import animal.OceanAnimal.Companion.AnimalInfo

/**
 * The ocean landscape's sea life as scenarios see it: the animal kinds by name (Dolphin,
 * KillerWhale, WhaleTail, WhaleProfile), the same table OceanVesselsPart spawns from.
 */
object OceanPart {
    val animalInfos: HashMap<String, AnimalInfo>
        get() = OceanVesselsPart.seaLifeInfos
}
