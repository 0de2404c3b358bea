package com.syvefen;

import a.a.a.a.c_2;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class App extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept statically so code without a Context can reach it through getAppContext.
		appContext = getApplicationContext();
		c_2.a(this, new Crashlytics.Builder().build());
	}

	public static Context getAppContext() {
		return appContext;
	}
}
