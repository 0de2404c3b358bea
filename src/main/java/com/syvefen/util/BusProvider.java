package com.syvefen.util;

/**
 * Provides access to the global event bus; use this to put or send events
 *
 */
public final class BusProvider {
    private static final com.b.a.b_2 bus = new com.b.a.b_2();

    public static com.b.a.b_2 getBus() {
        return bus;
    }
}
