/*
 * Stores the application context in a static field when the application is created and starts
 * crash reporting through Fabric; getAppContext returns null until then.
 */
package com.syvefen;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class App extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		Fabric.with(this, new Crashlytics.Builder().build());
	}

	public static Context getAppContext() {
		return appContext;
	}
}
