/*
 * Typed HTTP call that can be executed now, enqueued with a callback, cancelled or cloned.
 */
package app.net;

import retrofit2.Response;

import okhttp3.Request;

public interface ApiCall<T> extends Cloneable {
    ApiCall<T> clone();

    void enqueue(ApiCallback<T> callback);

    Request request();

    boolean isCanceled();

    void cancel();

    Response<T> execute();
}
