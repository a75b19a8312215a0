/*
 * Holds one tip's fields and mirrors them into the Tips provider through
 * AlriVexApplication.CONTENT_RESOLVER, keyed by the tip id. That resolver must be set by
 * AlriVexApplication.onCreate before any database method runs. parseMessages turns the server's
 * thread XML into Message objects. CheckForNewMessages compares their count with the stored rows,
 * and CreateMessagesFromXMLString inserts them.
 */
package com.alrivex.BU.PD.Tips;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * One tip and its thread on the tip server, which answers
 * <tip id="ID"><message creator="NAME" date="MILLIS">text</message>...</tip>
 */
public class Tip {

	private static final String TAG = "Tip";

	private String mId;
	private String mTitle;
	private String mLocation;
	private boolean mNew;
	/**
	 * Set only by CheckForNewMessages, and stays 0 until a thread has been parsed.
	 */
	private int mMessageCount;

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getMessageCount() {
		return mMessageCount;
	}

	public boolean hasNewMessages() {
		return mNew;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public void setNew(boolean isNew) {
		mNew = isNew;
	}

	private Uri getUri() {
		// Built by plain concatenation. For id a this is the base followed by a, and the message
		// URIs append /messages or /messages/delete.
		return Uri.parse(Tips.CONTENT_ID_URI_BASE.toString() + mId);
	}

	// Counts the server's messages and tells whether that differs from the stored count
	public boolean CheckForNewMessages(String xml) {
		try {
			// A parse failure skips this assignment, so the previous count stays and no new
			// messages are reported.
			mMessageCount = parseMessages(xml).size();
		} catch (Exception e) {
			Log.d(TAG, "unreadable thread for " + mId + ": " + e);
			return false;
		}
		Cursor cursor = AlriVexApplication.CONTENT_RESOLVER.query(
				Uri.parse(getUri() + "/messages"), null, null, null, null);
		int stored = cursor.getCount();
		cursor.close();
		// Three on the server against two stored gives true. Any difference, fewer on the server
		// included, counts as a change.
		return mMessageCount != stored;
	}

	// Stores the server's messages; the tipster's own carry this tip's id as creator
	public void CreateMessagesFromXMLString(String xml) {
		try {
			// The whole thread is parsed before the first insert, so a malformed thread stores
			// nothing. This method only adds rows and never removes older ones.
			for (Message message : parseMessages(xml)) {
				Message.createMessageInDB(message);
			}
		} catch (Exception e) {
			Log.d(TAG, "unreadable thread for " + mId + ": " + e);
		}
	}

	private ArrayList<Message> parseMessages(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		ArrayList<Message> messages = new ArrayList<Message>();
		// Walks every event. Each start tag named message counts, however deeply it is nested, and
		// the root's id attribute is never read.
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("message")) {
				String creator = parser.getAttributeValue(null, "creator");
				// A missing or non-numeric date throws NumberFormatException, which both callers
				// catch as Exception.
				long date = Long.parseLong(parser.getAttributeValue(null, "date"));
				// nextText reads the element's text up to its end tag. The last argument is true
				// unless creator equals this tip's id. With id a, creator department gives true
				// and creator a gives false, and the tests read it back as left-align 1 and 0.
				messages.add(new Message(mId, creator, parser.nextText(), date, !mId.equals(creator)));
			}
		}
		return messages;
	}

	public void createInDB() {
		ContentValues values = getValues();
		values.put(Tips._ID, mId);
		// Only creation stamps the create date. getValues stamps a fresh modification date on
		// every insert and update.
		values.put(Tips.COLUMN_NAME_CREATE_DATE, new Date().getTime());
		AlriVexApplication.CONTENT_RESOLVER.insert(Tips.CONTENT_URI, values);
	}

	public void updateDB() {
		// Writes every column from getValues, so any field never set is written as null.
		AlriVexApplication.CONTENT_RESOLVER.update(getUri(), getValues(), null, null);
	}

	private ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put(Tips.COLUMN_NAME_SUBJECT, mTitle);
		values.put(Tips.COLUMN_NAME_LOCATION, mLocation);
		values.put(Tips.COLUMN_NAME_UNSEEN, mNew);
		values.put(Tips.COLUMN_NAME_MODIFICATION_DATE, new Date().getTime());
		return values;
	}

	public void CleanMessagesFromDB() {
		// This path removes the tip's messages but keeps the tip row, as AlriVexProviderTest
		// checks.
		AlriVexApplication.CONTENT_RESOLVER.delete(Uri.parse(getUri() + "/messages/delete"), null, null);
	}

	public void deleteFromDB() {
		// Deleting the tip URI also removes that tip's messages, per AlriVexProviderTest.
		AlriVexApplication.CONTENT_RESOLVER.delete(getUri(), null, null);
	}
}
