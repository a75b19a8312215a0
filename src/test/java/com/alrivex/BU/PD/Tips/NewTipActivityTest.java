/*
 * Checks NewTipActivity end to end. A filled form stores one tip and returns to TipListActivity
 * with CLEAR_TOP, and a list built from that returned intent shows the tip. An empty subject only
 * raises the alert.
 */
package com.alrivex.BU.PD.Tips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewTipActivityTest extends TipServerTest {

	/**
	 * Builds a fresh activity, fills both fields and clicks submit. The activity is returned so
	 * the started intent or the alert can be inspected.
	 */
	private NewTipActivity submit(String subject, String location) {
		NewTipActivity activity = Robolectric.buildActivity(NewTipActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.subject)).setText(subject);
		((EditText) activity.findViewById(R.id.location)).setText(location);
		activity.findViewById(R.id.submit_tip).performClick();
		return activity;
	}

	private static int storedTips() {
		Cursor cursor = AlriVexApplication.CONTENT_RESOLVER.query(Tips.CONTENT_URI, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void subjectAndLocationMakeAStoredTipThatTheFreshListShows() {
		// The intent started by the submit click is reused below to launch the list, just as the
		// app would open it.
		Intent back = shadowOf(submit("Broken window", "Main St")).getNextStartedActivity();

		assertEquals(TipListActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Cursor tip = AlriVexApplication.CONTENT_RESOLVER.query(Tips.CONTENT_URI, null, null, null, null);
		tip.moveToFirst();
		assertEquals(1, tip.getCount());
		assertEquals("Main St", tip.getString(tip.getColumnIndex(Tips.COLUMN_NAME_LOCATION)));
		// A new tip is stored as seen, unseen 0, because NewTipActivity never marks it new.
		assertEquals(0, tip.getInt(tip.getColumnIndex(Tips.COLUMN_NAME_UNSEEN)));

		ListView list = (ListView) Robolectric.buildActivity(TipListActivity.class, back).setup().get()
				.findViewById(R.id.tips_list);
		// Runs the work the list posted during setup before its adapter is read.
		idle();
		Tip shown = (Tip) list.getAdapter().getItem(0);
		assertEquals("Broken window", shown.getTitle());
		// The listed tip carries the same random id as the stored row.
		assertEquals(tip.getString(tip.getColumnIndex(Tips._ID)), shown.getId());
	}

	@Test
	public void emptySubjectAlertsAndStoresNothing() {
		NewTipActivity activity = submit("", "Main St");

		assertEquals(activity.getString(R.string.subject_not_supplied),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Nothing reaches the provider and no screen is started, because the click returns right
		// after the alert.
		assertEquals(0, storedTips());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
}
