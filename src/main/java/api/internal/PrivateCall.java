/*
 * Cancellable, clonable HTTP call that returns a Response synchronously or reports its result to a
 * PrivateApiCallback.
 */
package api.internal;

import api.PrivateApiCallback;

import java.io.IOException;

import retrofit2.Response;

public interface PrivateCall<T> {

    void cancel();

    void enqueue(PrivateApiCallback<T> callback);

    Response<T> execute() throws IOException;

    PrivateCall<T> clone();
}
