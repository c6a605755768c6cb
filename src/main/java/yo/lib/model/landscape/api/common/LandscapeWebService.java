package yo.lib.model.landscape.api.common;

import app.net.a_2;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import yo.lib.mp.gl.landscape.model.ServerLandscapeInfo;

/**
 * Relative paths, resolved against the base URL of whatever Retrofit instance builds this service.
 */
public interface LandscapeWebService {
	@GET("landscape_info")
	a_2<ServerLandscapeInfo> getInfo(@Query("lid") String landscapeId);

	/**
	 * Both votes return the updated landscape info rather than an empty body.
	 */
	@POST("dislike")
	a_2<ServerLandscapeInfo> postDislike(@Query("cid") String clientId, @Query("lid") String landscapeId);

	@POST("like")
	a_2<ServerLandscapeInfo> postLike(@Query("cid") String clientId, @Query("lid") String landscapeId);
}
