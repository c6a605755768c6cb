/*
 * Receives an enqueued ApiCall's outcome: its Response or the Throwable that stopped it.
 */
package app.net;

import retrofit2.Response;

public interface ApiCallback<T> {

    void onResponse(ApiCall<T> call, Response<T> response);

    void onFailure(ApiCall<T> call, Throwable t);
}
