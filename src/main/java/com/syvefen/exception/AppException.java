/*
 * Checked exception that carries just a detail message, nothing else.
 */
package com.syvefen.exception;

public class AppException extends Exception {
    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
