/*
 * Exercises the content provider through the application's ContentResolver under Robolectric. One
 * test takes a tip and its messages through insert, update, query and both delete paths, and
 * checks that per-tip message queries and deletes never reach another tip's messages. The other
 * checks that insert, query, update and delete on an unrecognised path each throw SQLException.
 */
package com.alrivex.BU.PD.Tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlriVexProviderTest {

	@Test
	public void servesTipsAndMessagesByTheirUris() {
		ContentResolver resolver = AlriVexApplication.CONTENT_RESOLVER;
		ContentValues tip = new ContentValues();
		tip.put(Tips._ID, "a");
		tip.put(Tips.COLUMN_NAME_SUBJECT, "Broken window");
		resolver.insert(Tips.CONTENT_URI, tip);
		Uri tipUri = Uri.withAppendedPath(Tips.CONTENT_ID_URI_BASE, "a");
		tip.put(Tips.COLUMN_NAME_SUBJECT, "Broken door");
		// The same values, _ID included, are reused. The update by id URI matches exactly one row
		// and changes the subject.
		assertEquals(1, resolver.update(tipUri, tip, null, null));

		Uri messagesUri = Uri.withAppendedPath(tipUri, "messages");
		// The returned row id addresses this message directly under the provider's top-level
		// messages path.
		int id = Message.createMessageInDB(new Message("a", "a", "Seen at noon", 1L, false));
		// A message for tip b, which has no tip row, lets the later checks show that tip a's
		// queries and deletes leave it alone.
		Message.createMessageInDB(new Message("b", "b", "Other tip", 1L, false));
		ContentValues text = new ContentValues();
		text.put(Messages.COLUMN_NAME_MESSAGE, "Seen at one");
		assertEquals(1, resolver.update(
				ContentUris.withAppendedId(Uri.parse("content://" + AlriVexProvider.AUTHORITY + "/messages"), id), text, null, null));

		Cursor messages = resolver.query(messagesUri, null, null, null, null);
		messages.moveToFirst();
		// Only tip a's message comes back, carrying the text from the update by message id.
		assertEquals(1, messages.getCount());
		assertEquals("Seen at one", messages.getString(messages.getColumnIndex(Messages.COLUMN_NAME_MESSAGE)));
		Cursor tips = resolver.query(Tips.CONTENT_URI, null, null, null, null);
		tips.moveToFirst();
		assertEquals("Broken door", tips.getString(tips.getColumnIndex(Tips.COLUMN_NAME_SUBJECT)));

		// Removes exactly one message, a's, while the tip row survives, as the next check shows.
		assertEquals(1, resolver.delete(Uri.withAppendedPath(messagesUri, "delete"), null, null));
		assertEquals(1, resolver.query(Tips.CONTENT_URI, null, null, null, null).getCount());
		Message.createMessageInDB(new Message("a", "a", "Seen at two", 2L, false));
		// Deleting tip a also removes the message added just before, while b's message is still
		// found afterwards.
		assertEquals(1, resolver.delete(tipUri, null, null));
		assertEquals(0, resolver.query(messagesUri, null, null, null, null).getCount());
		assertEquals(1, resolver.query(Uri.withAppendedPath(Tips.CONTENT_ID_URI_BASE, "b/messages"), null, null, null, null).getCount());
	}

	@Test
	public void unknownUriThrowsSQLException() {
		ContentResolver resolver = AlriVexApplication.CONTENT_RESOLVER;
		Uri unknown = Uri.parse("content://" + AlriVexProvider.AUTHORITY + "/unknown");
		assertThrows(SQLException.class, () -> resolver.insert(unknown, new ContentValues()));
		assertThrows(SQLException.class, () -> resolver.query(unknown, null, null, null, null));
		assertThrows(SQLException.class, () -> resolver.update(unknown, new ContentValues(), null, null));
		assertThrows(SQLException.class, () -> resolver.delete(unknown, null, null));
	}
}
