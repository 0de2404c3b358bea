/*
 * Data-free event; BaseFragment and DiscoverFragment post it on toolbar navigation clicks.
 */
package com.syvefen.event;

public class PauseEvent {
    public PauseEvent() {
        // empty
    }
}
