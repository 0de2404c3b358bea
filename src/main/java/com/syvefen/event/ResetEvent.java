/*
 * Empty marker event; only its class tells receivers what happened.
 */
package com.syvefen.event;

public class ResetEvent {
    public ResetEvent() {
        // empty
    }
}
