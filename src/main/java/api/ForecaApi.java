package api;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

import retrofit2.http.Header;
import retrofit2.http.Path;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Retrofit service; every call returns a Call wrapping ResponseBody, and the tile and capabilities calls
 * take the Authorization header explicitly.
 */
public interface ForecaApi {

    /**
     * Обращение за токеном.
     * @param user - идентификатор
     * @param password - пароль
     */
    @POST("authorize/token")
    Call<ResponseBody> authorize(
            @Query("user") String user,
            @Query("password") String password);

    /**
     * Тайл изображения карты.
     * /api/v1/image/tile/{z}/{x}/{y}/{time}/{id}
     * @param z - zoom
     * @param x - col
     * @param y - row
     * @param time - время кадра
     * @param id - идентификатор карты
     * @param auth - заголовок Authorization
     * @return ResponseBody
     */
    @GET("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @Streaming
    Call<ResponseBody> getTileImage(
            @Path("z") int z,
            @Path("x") int x,
            @Path("y") int y,
            @Path("time") String time,
            @Path("id") int id,
            @Header("Authorization") String auth);

    /**
     * Предоставляет общую информацию о сервисе.
     * /api/v1/capabilities
     * @param auth - заголовок Authorization
     */
    @GET("api/v1/capabilities")
    Call<ResponseBody> getCapabilities(@Header("Authorization") String auth);
}
