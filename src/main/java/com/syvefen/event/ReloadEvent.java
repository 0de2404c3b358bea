/*
 * Marker event without data, told apart from others only by type.
 */
package com.syvefen.event;

public class ReloadEvent {
    public ReloadEvent() {
        // empty
    }
}
