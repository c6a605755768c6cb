/*
 * Wraps a Retrofit service for a comment server in blocking calls, with one public method per
 * endpoint. Most methods fill a request model, serialize it with JsonUtils into a JSON string,
 * send that string through the webService built in init, and turn the returned string body back
 * into a model with that model's fromJson. Each call runs synchronously through execute, so on
 * Android it has to be made off the main thread. A non-2xx status, an empty body or a
 * SerializationException is logged and becomes null, or false in callback.
 */
package yo.comments.api.commento

import app.config2.DebugFlags
import app.config2.ErrorReporter
import app.i18n.Localization
import app.json2.JsonUtils
import app.logging.Logger
import app.state.IdUtils
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommentRequestBody
import yo.comments.api.commento.model.CommenterTokenInfo
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.ContextRequestBody
import yo.comments.api.commento.model.ContextResponse
import yo.comments.api.commento.model.DeleteCommentBody
import yo.comments.api.commento.model.DeleteCommentResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.NewTokenResponse
import yo.comments.api.commento.model.RootCommentsRequestBody
import yo.comments.api.commento.model.SelfResponse
import yo.comments.api.commento.model.SubTreeCommentsRequestBody
import yo.comments.api.commento.model.UpdateNameRequest
import java.io.IOException

/**
 * Holds only the webService created once in init, so one instance is reused for every call below.
 */
class CommentoWebClient {

    /**
     * Retrofit-generated implementation of WebService; every public method of this class goes
     * through it.
     */
    private val webService: WebService

    init {
        // Used only by the JSON converter factory: ignoreUnknownKeys lets responses carry fields
        // the models don't declare, and isLenient accepts relaxed JSON such as unquoted strings.
        val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
        }
        val contentType = "application/json".toMediaType()
        val httpClient = IdUtils.createHttpClient()
        // Retrofit tries converter factories in the order added, so String parameters and String
        // responses are taken by the scalars factory as raw text and the JSON factory serves only
        // other types; the yo.comments.url property overrides the default base URL, and Retrofit
        // rejects a base URL without a trailing slash, so an override needs one too.
        val retrofit = Retrofit.Builder()
            .client(httpClient)
            .baseUrl(System.getProperty("yo.comments.url") ?: "https://commento.yowindow.com/api/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
        webService = retrofit.create(WebService::class.java)
    }

    /**
     * Sends both tokens and reports only whether the status was 2xx; a success body is never read,
     * and an IOException from the network yields false instead of reaching the caller.
     */
    fun callback(commenterToken: String, googleToken: String): Boolean {
        val call = webService.callback(commenterToken, googleToken)
        return try {
            val response = call.execute()
            Logger.logDebug("CommentoWebClient", "callback: response code=${response.code()}")
            if (!response.isSuccessful) {
                // string() reads the error body fully, and an OkHttp body can be read only once.
                response.errorBody()?.let {
                    Logger.logDebug("CommentoWebClient", "callback: error ${it.string()}")
                }
            }
            response.isSuccessful
        } catch (e: IOException) {
            Logger.logDebug("CommentoWebClient", "callback: $e")
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns null on a non-2xx status, on an empty body, or when parsing throws
     * SerializationException; an IOException from execute is not caught here and reaches the
     * caller, as in the other methods below that lack a catch for it.
     */
    fun deleteComment(commenterToken: String, hex: String): DeleteCommentResponse? {
        val requestBody = DeleteCommentBody().apply {
            this.token = commenterToken
            this.commentHex = hex
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.deleteComment(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "deleteComment: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "deleteComment: error ${it.string()}")
            }
            return null
        }
        return try {
            // body() is null when no content arrived, and let then makes the whole result null.
            responseBody.body()?.let {
                DeleteCommentResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "deleteComment: error parsing response")
            null
        }
    }

    /**
     * Unlike callback, it parses the success body into CommonResponse and catches IOException too,
     * so network failure, error status, empty body and malformed JSON all come back as null.
     */
    fun huaweiCallback(commenterToken: String, idToken: String): CommonResponse? {
        val call = webService.huaweiCallback(commenterToken, idToken)

        return try {
            val response = call.execute()
            Logger.logDebug("CommentoWebClient", "huaweiCallback: response code=${response.code()}")
            if (!response.isSuccessful) {
                response.errorBody()?.let {
                    Logger.logDebug("CommentoWebClient", "huaweiCallback: error ${it.string()}")
                }
                // This return leaves huaweiCallback directly from inside the try expression,
                // skipping the parse.
                return null
            }
            val responseString = response.body()
            if (responseString == null) return null
            val responseJson = JsonUtils.parse(responseString) as JsonObject
            CommonResponse.fromJson(responseJson)

        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "huaweiCallback: error parsing response")
            null
        } catch (e: IOException) {
            Logger.logDebug("CommentoWebClient", "huaweiCallback: $e")
            e.printStackTrace()
            null
        }
    }

    /**
     * Sends no request body; the server's reply alone is parsed into NewTokenResponse.
     */
    fun newToken(): NewTokenResponse? {
        val responseBody = webService.newToken().execute()
        Logger.logDebug("CommentoWebClient", "newToken: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "newToken: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                NewTokenResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "newToken: error parsing response")
            null
        }
    }

    /**
     * Posts a comment under path, with parentCommentHex passed through unchanged as the reply
     * target; returns the parsed NewCommentResponse or null on an error status, empty body or
     * parse failure.
     */
    fun postComment(
        token: String,
        path: String,
        comment: String,
        parentCommentHex: String
    ): NewCommentResponse? {
        val requestBody = CommentRequestBody().apply {
            // The language comes from the current Localization setting at call time, not from a
            // parameter, so the comment is tagged with the app's language.
            lang = Localization.toLanguageCode(Localization.language)
            this.token = token
            this.path = path
            this.comment = comment
            this.parentHex = parentCommentHex
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.newComment(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "self: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "self: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                NewCommentResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "postComment: error parsing response")
            null
        }
    }

    /**
     * Sends only the comment hex and returns the parsed ContextResponse, with the same null cases
     * as deleteComment.
     */
    fun requestContext(commentHex: String): ContextResponse? {
        val requestBody = ContextRequestBody().apply {
            this.commentHex = commentHex
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.context(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "requestContext: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "requestContext: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                ContextResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "requestContext: error parsing response")
            null
        }
    }

    /**
     * Fetches one page of top-level comments for landscapeId, sent as path, sorted by the sort
     * string, which is "newest" unless given.
     */
    fun rootCommentList(
        commenterToken: String,
        landscapeId: String,
        page: Int,
        pageSize: Int,
        sort: String = "newest"
    ): CommentListResponse? {
        // With DebugFlags on, a negative page throws IllegalStateException through error();
        // otherwise it is only reported and the request still goes out, so page = -1 is sent as
        // -1.
        if (page < 0) {
            val message = "Negative page number - $page"
            if (DebugFlags.enabled) {
                error(message)
            } else {
                ErrorReporter.report(IllegalArgumentException(message))
            }
        }
        // Same rule as the page check: pageSize = -5 throws in debug builds and is otherwise
        // reported and sent unchanged.
        if (pageSize < 0) {
            val message = "Negative page size - $pageSize"
            if (DebugFlags.enabled) {
                error(message)
            } else {
                ErrorReporter.report(IllegalArgumentException(message))
            }
        }
        val requestBody = RootCommentsRequestBody().apply {
            this.token = commenterToken
            this.path = landscapeId
            this.page = page
            this.perPage = pageSize
            this.sort = sort
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.rootCommentList(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "rootCommentList: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "rootCommentList: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                CommentListResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "rootCommentList: error parsing response")
            null
        }
    }

    /**
     * Builds the body straight from CommenterTokenInfo instead of a mutable model with apply, then
     * follows the usual status and parse path.
     */
    fun self(token: String): SelfResponse? {
        val requestBody = CommenterTokenInfo(token).toJson()
        val requestString = JsonUtils.toJsonString(requestBody)
        val responseBody = webService.self(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "self: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "self: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                SelfResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "self: error parsing response")
            null
        }
    }

    /**
     * Returns the same CommentListResponse shape as rootCommentList, but scoped by parentHex and
     * with no page, size or sort fields.
     */
    fun subTreeCommentList(commenterToken: String, landscapeId: String, parentHex: String): CommentListResponse? {
        val requestBody = SubTreeCommentsRequestBody().apply {
            this.token = commenterToken
            this.path = landscapeId
            this.parentHex = parentHex
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.subTreeCommentList(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "subTreeCommentList: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "subTreeCommentList: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                CommentListResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "subTreeCommentList: error parsing response")
            null
        }
    }

    /**
     * Sends the token and new name and returns the parsed CommonResponse, or null on error status,
     * empty body or parse failure.
     */
    fun updateName(commenterToken: String, name: String): CommonResponse? {
        val requestBody = UpdateNameRequest().apply {
            this.commenterToken = commenterToken
            this.name = name
        }
        val requestString = JsonUtils.toJsonString(requestBody.toJson())
        val responseBody = webService.updateName(body = requestString).execute()
        Logger.logDebug("CommentoWebClient", "updateName: response code=${responseBody.code()}")
        if (!responseBody.isSuccessful) {
            responseBody.errorBody()?.let {
                Logger.logDebug("CommentoWebClient", "updateName: error ${it.string()}")
            }
            return null
        }
        return try {
            responseBody.body()?.let {
                CommonResponse.fromJson(JsonUtils.parse(it) as JsonObject)
            }
        } catch (e: SerializationException) {
            Logger.logInfo("CommentoWebClient", "updateName: error parsing response")
            null
        }
    }

}
