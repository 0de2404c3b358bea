package api;

/**
 * Result of an asynchronous PrivateApi request, delivered on the main thread.
 */
public interface PrivateApiCallback<T> {

   void onSuccess(T object);

   void onFailure(PrivateApiError error);
}
