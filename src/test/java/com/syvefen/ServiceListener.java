package com.syvefen;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import replacement.ReplacementServer;

/**
 * Starts the replacement service before any test (surefire's listener), so that service.url is set
 * before the app's classes read it in any test sandbox.
 */
public class ServiceListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        ReplacementServer.shared();
    }
}
