package com.syvefen.util;

/**
 * Provides access to the global event bus; use this to put or send events
 *
 */
public final class BusProvider {
    private static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus();

    public static com.squareup.otto.Bus getBus() {
        return bus;
    }
}
