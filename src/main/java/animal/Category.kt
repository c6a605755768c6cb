package animal

/**
 * The ocean landscape's life part: the animals and vessels on the water (OceanVesselsPart).
 */
typealias Category = OceanVesselsPart
