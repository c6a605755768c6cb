package model

/**
 * Identifies one sky-mask inference job on the server: the upload session and the task inside it.
 */
data class SkyMaskTaskParams(val sessionId: String, val taskId: String)
