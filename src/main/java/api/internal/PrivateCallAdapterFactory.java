/*
 * Lets Retrofit service methods return PrivateCall instead of Call. The factory recognizes the
 * PrivateCall return type and wraps each Retrofit Call in an adapter. The adapter's enqueue passes
 * the body to onSuccess, or passes a PrivateApiError to onFailure after mapping non-2xx error
 * bodies and transport exceptions to error kinds. It hands every callback to Retrofit's callback
 * executor. execute and cancel pass straight through to the wrapped call.
 */
package api.internal;

import android.text.TextUtils;

import api.PrivateApi;
import api.PrivateApiCallback;
import api.PrivateApiError;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PrivateCallAdapterFactory extends CallAdapter.Factory {

    @Override
    public CallAdapter<PrivateCall<?>> get(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null tells Retrofit this factory does not handle the return type, so Retrofit
        // moves on to other registered adapter factories.
        if (getRawType(type) != PrivateCall.class) {
            return null;
        }

        // A raw PrivateCall has no body type to convert into, so it is rejected when the service
        // interface is set up.
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalStateException(PrivateCall.class.getSimpleName() + " must have generic" +
                    " type (e.g., " + PrivateCall.class.getSimpleName() + "<ResponseBody>)");
        }

        // For PrivateCall<User> this yields User, which Retrofit uses to pick the converter for
        // the response body.
        final Type responseType = getParameterUpperBound(0, (ParameterizedType) type);
        final Executor callbackExecutor = retrofit.callbackExecutor();

        return new CallAdapter<PrivateCall<?>>() {

            @Override
            public Type responseType() {
                return responseType;
            }

            @Override
            public <R> PrivateCall<R> adapt(Call<R> call) {
                return new PrivateCallAdapter<>(call, callbackExecutor);
            }
        };
    }

    private static class PrivateCallAdapter<T> implements PrivateCall<T> {

        private final Call<T> call;
        private final Executor callbackExecutor;

        PrivateCallAdapter(Call<T> call, Executor callbackExecutor) {
            this.call = call;
            this.callbackExecutor = callbackExecutor;
        }

        @Override
        public void cancel() {
            call.cancel();
        }

        @Override
        public void enqueue(final PrivateApiCallback<T> callback) {
            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    // isSuccessful covers 2xx codes; only those reach onSuccess.
                    if (response.isSuccessful()) {
                        executeCallback(callbackExecutor, callback, response);
                    } else {
                        // Stays UNKNOWN when the error body is empty or matches none of the known
                        // strings.
                        PrivateApiError error = PrivateApiError.UNKNOWN;

                        try {
                            String errBody = response.errorBody().string();

                            // Map the server's error payload to a known error kind
                            if (!TextUtils.isEmpty(errBody)) {
                                api.model.Error err = GsonProvider.get().fromJson(errBody, api.model.Error.class);

                                // The message field is tested before errorType, so a payload with
                                // message login_required and errorType bad_password yields
                                // LOGIN_REQUIRED.
                                if ("login_required".equals(err.message)) {
                                    error = PrivateApiError.LOGIN_REQUIRED;
                                } else if ("checkpoint_required".equals(err.message)) {
                                    error = PrivateApiError.CHECKPOINT_REQUIRED;
                                } else if ("bad_password".equals(err.errorType)) {
                                    error = PrivateApiError.BAD_PASSWORD;
                                } else if ("invalid_user".equals(err.errorType)) {
                                    error = PrivateApiError.INVALID_USER;
                                }
                            }

                            executeCallback(callbackExecutor, callback, error);
                        } catch (IOException | IllegalStateException | JsonParseException e) {
                            // A body that cannot be read or parsed is reported through the same
                            // path as a transport failure, so a SocketTimeoutException while
                            // reading still becomes NETWORK.
                            onFailure(call, e);
                        }

                    }
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    if (PrivateApi.isDebuggable()) {
                        t.printStackTrace();
                    }

                    // Only unresolvable hosts and timeouts count as NETWORK; every other throwable
                    // becomes UNKNOWN.
                    if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
                        executeCallback(callbackExecutor, callback, PrivateApiError.NETWORK);
                    } else {
                        executeCallback(callbackExecutor, callback, PrivateApiError.UNKNOWN);
                    }
                }
            });
        }

        @Override
        public Response<T> execute() throws IOException {
            // Runs synchronously and returns the raw Response, skipping the error mapping and
            // executor handoff done in enqueue.
            return call.execute();
        }

        @Override
        public PrivateCall<T> clone() {
            // A Retrofit Call runs only once, so a retry needs a fresh adapter around a cloned
            // call.
            return new PrivateCallAdapter<>(call.clone(), callbackExecutor);
        }

        /**
         * Both overloads post the callback to the executor instead of calling it on the thread
         * that delivered the response.
         */
        private void executeCallback(Executor executor, final PrivateApiCallback<T> callback, final Response<T> response) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response.body());
                }
            });
        }

        private void executeCallback(Executor executor, final PrivateApiCallback<T> callback, final PrivateApiError error) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(error);
                }
            });
        }
    }
}
