/*
 * Error kinds passed to ResultCallback.onError; ApiRequests reports LOGIN_REQUIRED, NOT_FOUND and
 * UNKNOWN.
 */
package com.syvefen.api;

public enum ErrorType {
    LOGIN_REQUIRED,
    NETWORK,
    YOU_CANNOT_LIKE_THIS_MEDIA, NOT_FOUND, UNKNOWN
}
