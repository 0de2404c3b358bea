/*
 * Event carrying one boolean flag, set when the event is built.
 */
package com.syvefen.event;

public class BooleanEvent {
    public boolean enabled;

    public BooleanEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
