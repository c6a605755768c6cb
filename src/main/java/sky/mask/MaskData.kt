package sky.mask

/** Where a sky mask made by the inference server can be fetched again (its session and task ids). */
typealias MaskData = model.SkyMaskTaskParams
