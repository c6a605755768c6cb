package app.request

import org.json.JSONObject

/**
 * A screen's result: its result code and the extras it returned.
 */
class ActivityResultData(val resultCode: Int, val extras: JSONObject = JSONObject())
