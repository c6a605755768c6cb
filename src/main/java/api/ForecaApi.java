package api;

import i4.f_2;
import i4.o_2;
import i4.t_2;
import i4.w_2;

import retrofit2.http.Header;
import retrofit2.http.Path;

import s3.d0_2;

/**
 * Retrofit service; every call returns a g4.a_2 wrapping d0_2, and the tile and capabilities calls
 * take the Authorization header explicitly.
 */
public interface ForecaApi {

    /**
     * Обращение за токеном.
     * @param user - идентификатор
     * @param password - пароль
     */
    @o_2("authorize/token")
    g4.a_2<d0_2> authorize(
            @t_2("user") String user,
            @t_2("password") String password);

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
    @f_2("api/v1/image/tile/{z}/{x}/{y}/{time}/{id}")
    @w_2
    g4.a_2<d0_2> getTileImage(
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
    @f_2("api/v1/capabilities")
    g4.a_2<d0_2> getCapabilities(@Header("Authorization") String auth);
}
