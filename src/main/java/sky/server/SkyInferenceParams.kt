package sky.server

/** Session and task ids of a sky inference job on the mask server. */
typealias SkyInferenceParams = model.SkyMaskTaskParams
