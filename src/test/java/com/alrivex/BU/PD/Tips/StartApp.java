package com.alrivex.BU.PD.Tips;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as Android would, with one stored tip (id 1), against the tip server at tip_url,
 * and prints what the tip list shows. Run it as the README says; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Tip tip = new Tip();
		tip.setId("1");
		tip.setTitle("Broken streetlight");
		tip.createInDB();

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) screen.findViewById(R.id.tips_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean isNew = row.findViewById(R.id.image_new).getVisibility() == View.VISIBLE;
			System.out.println((isNew ? "[new] " : "      ") + ((TextView) row.findViewById(R.id.title)).getText());
		}
		System.out.println(((TextView) screen.findViewById(R.id.updated_at)).getText());
	}
}
