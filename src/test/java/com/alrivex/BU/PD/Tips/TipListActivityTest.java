/*
 * Drives TipListActivity under Robolectric against the HTTP tip server from TipServerTest. Tips
 * are stored directly, and replies are posted to the server before open so that the refresh run
 * during setup sees them. Posts made after open are used with the update button or idleFor to
 * cover the manual update and the seven-second poll. Further tests cover pausing, an unchanged or
 * unreachable thread, opening a tip, edit-mode removal (including removal while a refresh is
 * blocked on a real background thread) and the new-tip menu item.
 */
package com.alrivex.BU.PD.Tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TipListActivityTest extends TipServerTest {

	private ActivityController<TipListActivity> controller;
	private TipListActivity activity;
	private ListView list;

	private void open() {
		// setup runs create, start and resume, and idle runs the posted work so the first refresh
		// has finished before the list is read.
		controller = Robolectric.buildActivity(TipListActivity.class).setup();
		activity = controller.get();
		idle();
		list = (ListView) activity.findViewById(R.id.tips_list);
	}

	private View row(int position) {
		// Inflates a fresh row on each call, so visibilities reflect the adapter's current state.
		return list.getAdapter().getView(position, null, list);
	}

	private String updatedAt() {
		return ((TextView) activity.findViewById(R.id.updated_at)).getText().toString();
	}

	@Test
	public void listsStoredTipsAndMarksThoseTheDepartmentAnswered() throws Exception {
		storeTip("a", "Broken window");
		storeTip("b", "Loud party");
		post("a", "department", "We are on it");
		open();

		assertEquals(2, list.getAdapter().getCount());
		assertTrue(updatedAt().startsWith("Updated: "));
		for (int i = 0; i < 2; i++) {
			// Rows are matched by tip id because the test does not fix the list order.
			Tip tip = (Tip) list.getAdapter().getItem(i);
			assertEquals(tip.getId().equals("a") ? "Broken window" : "Loud party",
					((TextView) row(i).findViewById(R.id.title)).getText().toString());
			assertEquals(tip.getId().equals("a") ? View.VISIBLE : View.INVISIBLE,
					row(i).findViewById(R.id.image_new).getVisibility());
		}
		// The reply made a's thread one message against zero stored, so a is flagged unseen and
		// the reply is stored left-aligned. b's empty thread matches its empty store, so it stays
		// unflagged.
		assertEquals(1, tips("a").getInt(tips("a").getColumnIndex(Tips.COLUMN_NAME_UNSEEN)));
		Cursor reply = messages("a");
		assertEquals("We are on it", reply.getString(reply.getColumnIndex(Messages.COLUMN_NAME_MESSAGE)));
		assertEquals(1, reply.getInt(reply.getColumnIndex(Messages.COLUMN_NAME_LEFT_ALIGN)));
	}

	@Test
	public void updateButtonAndSevenSecondPollReplaceMessagesWhenTheThreadGrew() throws Exception {
		storeTip("a", "Broken window");
		post("a", "department", "We are on it");
		open();
		// Posted after open, this makes the thread two messages against one stored, and only the
		// update click below can pick it up.
		post("a", "a", "Thanks");

		activity.findViewById(R.id.update_button).performClick();
		idle();

		Cursor stored = messages("a");
		assertEquals(2, stored.getCount());
		stored.moveToLast();
		assertEquals("Thanks", stored.getString(stored.getColumnIndex(Messages.COLUMN_NAME_MESSAGE)));
		// Creator a equals the tip id, so the tipster's own message is stored with left-align 0.
		assertEquals(0, stored.getInt(stored.getColumnIndex(Messages.COLUMN_NAME_LEFT_ALIGN)));

		post("a", "department", "Patrol sent");
		// Seven seconds of looper time let one poll run and store the third message.
		idleFor(7);
		assertEquals(3, messages("a").getCount());
	}

	@Test
	public void pollingPausesWithTheScreen() throws Exception {
		storeTip("a", "Broken window");
		open();
		controller.pause();
		post("a", "department", "We are on it");
		// Two poll intervals pass while paused without any fetch.
		idleFor(14);
		assertEquals(0, messages("a").getCount());

		controller.resume();
		// One interval after resume the reply is stored.
		idleFor(7);
		assertEquals(1, messages("a").getCount());
	}

	@Test
	public void removingATipWhileARefreshRunsSkipsNoOtherTip() throws Exception {
		storeTip("a", "Broken window");
		storeTip("b", "Loud party");
		open();
		// A server that holds each answer until the tip is removed, so the refresh is mid-list then.
		server.stop(0);
		// asked signals that the app's request reached the server, and removed holds the answer
		// back until the tip has been deleted.
		CountDownLatch asked = new CountDownLatch(1), removed = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/tip", exchange -> {
			asked.countDown();
			try {
				removed.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			byte[] body = ("<tip><message creator=\"department\" date=\"1\">On it</message></tip>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Thread[] background = new Thread[1];
		// Unlike TipServerTest's inline executor, the refresh runs on its own thread, so the click
		// returns while the request is blocked in the handler.
		ShadowPausedAsyncTask.overrideExecutor(task -> (background[0] = new Thread(task)).start());

		activity.findViewById(R.id.update_button).performClick();
		// Waits for the first request, so the removal happens while that request is still
		// unanswered.
		asked.await();
		shadowOf(activity).clickMenuItem(R.id.edit_button);
		row(0).findViewById(R.id.remove).performClick();
		removed.countDown();
		// Joins the refresh thread, then idles so whatever it posted to the main looper runs.
		background[0].join();
		idle();

		// Every answer carries one message against zero stored, so the remaining tip must end with
		// one stored reply. A refresh that skipped it after the removal would leave zero.
		assertEquals(1, messages(((Tip) list.getAdapter().getItem(0)).getId()).getCount());
	}

	@Test
	public void unchangedOrUnreachableThreadChangesNothing() throws Exception {
		// One own message is both stored and on the server, so opening finds nothing new and a
		// stays unflagged.
		storeTipInSync();
		open();
		assertEquals(0, tips("a").getInt(tips("a").getColumnIndex(Tips.COLUMN_NAME_UNSEEN)));

		// With the server stopped, the refresh still updates the label but must keep the stored
		// message with date 1 and leave the row unflagged.
		server.stop(0);
		activity.findViewById(R.id.update_button).performClick();
		idle();

		assertTrue(updatedAt().startsWith("Updated: "));
		assertEquals(1, messages("a").getCount());
		assertEquals(1L, messages("a").getLong(messages("a").getColumnIndex(Messages.COLUMN_NAME_MESSAGE_DATE)));
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.image_new).getVisibility());
	}

	@Test
	public void openingATipMarksItSeenAndShowsItsMessages() throws Exception {
		storeTip("a", "Broken window");
		post("a", "department", "We are on it");
		open();

		// Opening a tip clears its unseen flag both in the store and in the row, and passes its id
		// as tipId.
		shadowOf(list).performItemClick(0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("a", started.getStringExtra("tipId"));
		assertEquals(0, tips("a").getInt(tips("a").getColumnIndex(Tips.COLUMN_NAME_UNSEEN)));
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.image_new).getVisibility());
	}

	@Test
	public void removeDeletesTheTipAndItsMessages() throws Exception {
		storeTip("a", "Broken window");
		storeTip("b", "Loud party");
		post("a", "department", "We are on it");
		open();
		// The remove control stays hidden until edit mode is switched on.
		assertEquals(View.GONE, row(0).findViewById(R.id.remove).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.edit_button);
		// Finds a's position, since the list order is not fixed.
		int a = ((Tip) list.getAdapter().getItem(0)).getId().equals("a") ? 0 : 1;
		View remove = row(a).findViewById(R.id.remove);
		assertEquals(View.VISIBLE, remove.getVisibility());
		remove.performClick();

		// One row remains, and the list leaves edit mode so remove is hidden again. a's tip row
		// and its stored reply are both gone.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("b", ((Tip) list.getAdapter().getItem(0)).getId());
		assertEquals(View.GONE, row(0).findViewById(R.id.remove).getVisibility());
		assertEquals(0, tips("a").getCount());
		assertEquals(0, messages("a").getCount());
	}

	@Test
	public void newTipMenuOpensTheNewTipScreen() {
		open();
		// The menu item only starts NewTipActivity and stores nothing.
		shadowOf(activity).clickMenuItem(R.id.new_tip_button);
		assertEquals(NewTipActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
