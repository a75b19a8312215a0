package com.alrivex.BU.PD.Tips;

import android.app.Application;
import android.content.ContentResolver;

/**
 * Keeps the application's ContentResolver where Message and Tip can reach it without a Context.
 */
public class AlriVexApplication extends Application {

	public static ContentResolver CONTENT_RESOLVER;

	@Override
	public void onCreate() {
		super.onCreate();
		CONTENT_RESOLVER = getContentResolver();
	}
}
