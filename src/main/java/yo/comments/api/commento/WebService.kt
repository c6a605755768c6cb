/*
 * Declares the Retrofit HTTP calls made to the comment server. Two OAuth callbacks pass a
 * commenter token along with a provider token as query parameters. The POST endpoints take a
 * request body that has already been serialized to a string. The token request and every POST
 * carry an Origin header with a fixed default value. Each method returns an unexecuted Call, which
 * the caller must run.
 */
package yo.comments.api.commento

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface WebService {

    /**
     * Unlike the other calls, this one returns the raw ResponseBody instead of a converted String.
     */
    @GET("oauth/app/callback")
    fun callback(
        @Query("commenterToken") commenterToken: String,
        @Query("googleAccessToken") googleAccessToken: String,
    ): Call<ResponseBody>

    @GET("oauth/app/huawei_callback?")
    fun huaweiCallback(
        @Query("commenterToken") commenterToken: String,
        @Query("idToken") idToken: String?
    ): Call<String>

    /**
     * The default Origin is used only when the caller leaves the argument out; passing an explicit
     * null makes Retrofit omit the header.
     */
    @GET("commenter/token/new")
    fun newToken(
        @Header("Origin") origin: String?="http://comments.example",
    ): Call<String>

    /**
     * The body is sent as the given pre-built string, such as the JSON of a request model turned
     * into text.
     */
    @POST("comment/rootlist")
    fun rootCommentList(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>

    @POST("comment/subtreelist")
    fun subTreeCommentList(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>

    @POST("commenter/update-name")
    fun updateName(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>

    @POST("commenter/self")
    fun self(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>

    @POST("comment/new")
    fun newComment(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>

    @POST("comment/delete")
    fun deleteComment(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>


    @POST("comment/context")
    fun context(
        @Header("Origin") origin: String?="http://comments.example",
        @Body body: String
    ): Call<String>
}
