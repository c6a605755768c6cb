package app.ugc

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The user weather report (UGC) server: a report is posted as form fields (observed time,
 * position, reported weather values, client id).
 */
interface WebService {
    @FormUrlEncoded
    @POST("ugc/weather")
    fun postWeather(@FieldMap fields: Map<String, String>): Call<ResponseBody>
}
