/*
 * Receives a request's outcome, either onResult with the value or onError with an ErrorType;
 * EmptyCallback ignores both.
 */
package com.syvefen.api;

public interface ResultCallback<T> {
    void onResult(T result);
    void onError(ErrorType error);

    class EmptyCallback<T> implements ResultCallback<T> {

        @Override
        public void onResult(T result) {

        }

        @Override
        public void onError(ErrorType error) {

        }
    }
}
