/*
 * Event holding one float value, fixed at construction, read-only afterwards.
 */
package com.syvefen.event;

public class FloatEvent {
    private float value;

    public FloatEvent(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
