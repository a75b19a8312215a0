/*
 * Holds one chat message of a tip (tip id, creator, text, date in milliseconds and a
 * left-alignment flag) and stores it through the content resolver. createMessageInDB copies the
 * fields into ContentValues, inserts them at the tip's messages URI and returns the new row id,
 * which it parses from the URI that comes back from the insert.
 */
package com.alrivex.BU.PD.Tips;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

public class Message {

	private int mId; 
	private String mTipId;
	private String mCreator;
	private String mContent;
	private long mMessageDate;
	
	/*
	 * Whether the message is shown left aligned (and colored differently) in the list
	 */
	public boolean left;
	
	public Message() {
		
	}
	
	/**
	 * Unboxes alignLeft into the left field, so passing null throws NullPointerException; the id
	 * stays 0 until setId is called.
	 */
	public Message(String tipId, String creator, String content, long messageDate, Boolean alignLeft) {
		mTipId = tipId;
		mCreator = creator;
		mContent = content;
		mMessageDate = messageDate;
		left = alignLeft;
	}
	
	public int getId() {
		return mId;
	}


	public String getTipId() {
		return mTipId;
	}


	public String getCreator() {
		return mCreator;
	}


	public String getContent() {
		return mContent;
	}


	public long getMessageDate() {
		return mMessageDate;
	}
	
	public void setId(int id) {
		mId = id;
	}


	public void setTipId(String tipId) {
		mTipId = tipId;
	}


	public void setCreator(String creator) {
		mCreator = creator;
	}


	public void setContent(String content) {
		mContent = content;
	}


	public void setMessageDate(long messageDate) {
		mMessageDate = messageDate;
	}

	//Persists message to database and returns its row id
	public static int createMessageInDB(Message message) {
		
		ContentValues messages_values = new ContentValues();
		
		// Built the same way as the URI MessageListActivity queries to list a tip's messages: the
		// base URI, then the tip id, then /messages.
		Uri newMessage = Uri.parse(Tips.CONTENT_ID_URI_BASE.toString() + message.getTipId() + "/messages");

		messages_values.put(Messages.COLUMN_NAME_TIP_ID, message.getTipId());
		messages_values.put(Messages.COLUMN_NAME_LEFT_ALIGN, message.left);
		messages_values.put(Messages.COLUMN_NAME_CREATOR, message.getCreator());
		messages_values.put(Messages.COLUMN_NAME_MESSAGE, message.getContent());
		// No id, created or modified value is put; the id column autoincrements in the provider's
		// table.
		messages_values.put(Messages.COLUMN_NAME_MESSAGE_DATE, message.getMessageDate());
		
		// Save the message
		Uri messageUri = AlriVexApplication.CONTENT_RESOLVER.insert(newMessage, messages_values);

		// The provider appends the inserted row id to the returned URI, and parseId reads it back;
		// the long is then narrowed to int.
		return (int)ContentUris.parseId(messageUri);
		
	}
}
