package maskserver

/** Session and task ids of a sky-mask job on the inference server (same as the server task params). */
typealias ServerParams = model.SkyMaskTaskParams

/** What the sky-mask server reported with a mask (status, time, job ids). */
typealias MaskInfo = model.SkyMaskStatus
