/*
 * Drives MessageListActivity under Robolectric against the HTTP tip server started by
 * TipServerTest, passing the tip id as the tipId extra. The tests cover how stored messages are
 * drawn as bubbles and what the send button posts and stores. They also cover how the periodic
 * refresh replaces stored messages when the thread changed, pauses with the activity and stops
 * after the back item. idle and idleFor advance the main looper, and AsyncTasks run inline through
 * TipServerTest's executor override.
 */
package com.alrivex.BU.PD.Tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest extends TipServerTest {

	private ActivityController<MessageListActivity> controller;
	private MessageListActivity activity;
	private ListView list;

	private void open(String tipId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class).putExtra("tipId", tipId);
		// setup runs create, start and resume, and idle then runs the work posted so far before
		// the list is read.
		controller = Robolectric.buildActivity(MessageListActivity.class, intent).setup();
		activity = controller.get();
		idle();
		list = (ListView) activity.findViewById(R.id.messages_list);
	}

	private TextView bubble(int position) {
		// Inflates a fresh row for the position with no recycled view, then returns its content
		// view.
		return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.content);
	}

	private static String thread(String tipId) {
		// Reads the server's raw thread XML directly, so the test can see what a send really
		// posted.
		return WebUtil.XMLStringFromInputStream(WebUtil.getInputStreamFromUrl("http://localhost:8080/tip?id=" + tipId));
	}

	@Test
	public void showsOwnMessagesRightOnGreenAndTheDepartmentsLeftOnYellow() {
		storeTip("a", "Broken window");
		Message.createMessageInDB(new Message("a", "a", "Seen at noon", 1L, false));
		Message.createMessageInDB(new Message("a", "department", "Thanks", 2L, true));
		open("a");

		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			// Bubble text starts with the message text and " : ", so each row is identified by
			// prefix rather than by position.
			boolean own = bubble(i).getText().toString().startsWith("Seen at noon : ");
			assertTrue(own || bubble(i).getText().toString().startsWith("Thanks : "));
			assertEquals(own ? R.drawable.bubble_green : R.drawable.bubble_yellow,
					shadowOf(bubble(i).getBackground()).getCreatedFromResId());
			// Own messages sit right and the department's sit left. The mask drops the vertical
			// bits of the parent's gravity.
			assertEquals(own ? Gravity.RIGHT : Gravity.LEFT,
					((LinearLayout) bubble(i).getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		}
	}

	@Test
	public void sendPostsStoresAndShowsTheMessageAndAnEmptyOneOnlyAlerts() {
		storeTip("a", "Broken window");
		open("a");
		EditText field = (EditText) activity.findViewById(R.id.message_content);
		View send = activity.findViewById(R.id.submit_message);

		field.setText("Seen at noon");
		send.performClick();
		idle();

		// The server files the post under creator a, the tip id, with a millisecond timestamp, so
		// the pattern accepts any digits for the date.
		assertTrue(thread("a").matches("<tip id=\"a\"><message creator=\"a\" date=\"\\d+\">Seen at noon</message></tip>"));
		assertEquals(1, messages("a").getCount());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("", field.getText().toString());

		// The field was cleared by the successful send, so this click must only alert. The server
		// thread keeps one message and nothing new is stored.
		send.performClick();
		idle();

		assertEquals(activity.getString(R.string.message_not_supplied),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, thread("a").split("<message ").length - 1);
		assertEquals(1, messages("a").getCount());

		// With the server stopped the send fails. Nothing is stored or listed, and the text stays
		// in the field.
		server.stop(0);
		field.setText("Seen at one");
		send.performClick();
		idle();

		assertEquals(1, messages("a").getCount());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Seen at one", field.getText().toString());
	}

	@Test
	public void pollingReplacesStoredMessagesWhenTheThreadChanged() throws Exception {
		storeTipInSync();
		open("a");
		// Thread and store already match at one message each, so the first poll must keep the
		// stored row with its original date 1.
		idleFor(5);
		assertEquals(1L, messages("a").getLong(messages("a").getColumnIndex(Messages.COLUMN_NAME_MESSAGE_DATE)));

		post("a", "department", "We are on it");
		// The reply makes two on the server against one stored. The poll replaces the rows with
		// the server's copies, whose dates are real timestamps greater than 1, which tells
		// replacement apart from a kept row.
		idleFor(5);

		Cursor stored = messages("a");
		assertEquals(2, stored.getCount());
		assertTrue(stored.getLong(stored.getColumnIndex(Messages.COLUMN_NAME_MESSAGE_DATE)) > 1L);
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void pollingPausesWithTheScreenAndFetchesRepliesToATipWithNoMessagesYet() throws Exception {
		storeTip("a", "Broken window");
		open("a");
		controller.pause();
		post("a", "department", "We are on it");
		// While paused nothing is fetched, even across ten seconds.
		idleFor(10);
		assertEquals(0, messages("a").getCount());

		controller.resume();
		// After resume one poll picks up the reply, one against zero stored, even though the tip
		// had no messages before.
		idleFor(5);
		assertEquals(1, messages("a").getCount());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void backStopsPolling() throws Exception {
		storeTip("a", "Broken window");
		Message.createMessageInDB(new Message("a", "a", "Seen at noon", 1L, false));
		open("a");

		// The back item finishes the activity. The posts after it give the thread two messages
		// against one stored, so any poll that still ran would store two rows.
		shadowOf(activity).clickMenuItem(R.id.back_button);
		post("a", "a", "Seen at noon");
		post("a", "department", "We are on it");
		idleFor(10);

		assertTrue(activity.isFinishing());
		assertEquals(1, messages("a").getCount());
	}
}
