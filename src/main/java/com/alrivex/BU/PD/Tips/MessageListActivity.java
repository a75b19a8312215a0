/*
 * Shows the chat thread of one tip, whose id comes from the launching intent's "tipId" extra, and
 * keeps it in step with a server. LoadMessageList reads the tip's messages from the content
 * provider off the UI thread and installs a fresh MessagesAdapter on the list. While the screen is
 * resumed, mHandler runs mUpdateMessagesTask every five seconds; each run starts a
 * MessagesUpdater, which fetches the tip from the server and, when Tip reports new messages,
 * rewrites the stored messages and reloads the list. PostMessage sends a typed message as a form
 * POST and, only if the request does not throw, saves it through Message.createMessageInDB and
 * appends it to the current adapter.
 */
package com.alrivex.BU.PD.Tips;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MessageListActivity extends SherlockActivity {
	
	private static final String TAG = "MessageListActivity";
	private String tipId;
	private EditText message_content;
	private LoadMessageList loadList;
	private ListView messages_list;
	private Button submit_message;
	private MessagesAdapter adapter;
	private Context mMessageListContext;
	private Handler mHandler = new Handler();
	/**
	 * The runnable posts itself again after each run, so polling repeats every 5000 ms until
	 * removeCallbacks drops the pending post.
	 */
	private Runnable mUpdateMessagesTask = new Runnable() {
		public void run() {
			Log.d(TAG, "CheckTipTask Run");
			MessagesUpdater messagesUpdater = new MessagesUpdater(
					mMessageListContext);
			messagesUpdater.execute();
			mHandler.postDelayed(this, 5000); // 5 second delay

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		messages_list = (ListView)findViewById(R.id.messages_list);
		// ALWAYS_SCROLL moves the list to its end whenever the data changes, so new and reloaded
		// messages are in view.
		messages_list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		submit_message = (Button)findViewById(R.id.submit_message);
		message_content = (EditText)findViewById(R.id.message_content);
		mMessageListContext = this;
		
		Bundle extras = getIntent().getExtras();		
		// Without extras tipId stays null, and the string concatenations below then put the text
		// "null" in URIs and requests.
		if (extras != null) {

	        this.tipId = extras.getString("tipId");
	    }
		
		submit_message.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	
            	// An empty box shows an alert instead of posting; whitespace-only text still
            	// passes this check.
            	if (message_content.getText() != null && !message_content.getText().toString().equals("")) {
                	PostMessage postMessage = new PostMessage(mMessageListContext);
            		// The tip id is passed as both tip id and creator, and left is false, so the
            		// user's own messages are drawn on the right in green.
            		Message message = new Message(tipId, tipId, message_content.getText().toString(), new Date().getTime(), false);
            		// execute returns a Message to the onPostExecute
            		postMessage.execute(message);
            		
            	}else {
            		
            		// The button's listener does nothing beyond the dialog's own dismissal.
            		new AlertDialog.Builder(mMessageListContext).setTitle(R.string.alert_label).setMessage(R.string.message_not_supplied).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						@Override
						  public void onClick(DialogInterface arg0, int arg1) {

						  }

					  }).show();
            	}
            }}); 
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		loadList = new LoadMessageList(this);
		loadList.execute();
		// Dropping any pending post before adding one keeps a single polling chain even if
		// onResume runs twice without onPause; the first poll comes 5 s after resuming.
		mHandler.removeCallbacks(mUpdateMessagesTask);
		// check every five seconds
		mHandler.postDelayed(mUpdateMessagesTask, 5000);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is away; onResume starts it again.
		mHandler.removeCallbacks(mUpdateMessagesTask);
	}
	
	@Override
	  public boolean onCreateOptionsMenu(final Menu menu) {
	    // Menu items are inflated from XML
	    final MenuInflater inflater = new MenuInflater(this);
	    inflater.inflate(R.menu.activity_message_list, menu);

	    return true;
	  }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.back_button:
			// Polling is stopped before leaving, then the back transition is animated.
			mHandler.removeCallbacks(mUpdateMessagesTask);
			super.onBackPressed();
			overridePendingTransition(R.anim.right_slide_out_back,
					R.anim.right_slide_in_back);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private class LoadMessageList extends AsyncTask<Void, Void, ArrayList<Message>> {
		
		private final Context mContext;

		// This constructor receives a refernce to the activity's Main Context
		public LoadMessageList(Context context) {
			mContext = context;
			Log.d(TAG, "loadMessageList");
		}

		@Override
		protected ArrayList<Message> doInBackground(Void... params) {
				
			// The provider's messages query filters on the tip id taken from the URI path, so the
			// null selection here returns only this tip's messages.
			Cursor mCursor = getContentResolver().query(
					Uri.parse(Tips.CONTENT_ID_URI_BASE.toString()
							+ tipId + "/messages"),
							null, null, null, null);
			
			// Sized from the row count; an empty cursor skips the loop and yields an empty list.
			final ArrayList<Message> messages = new ArrayList<Message>(mCursor.getCount());
		
			if (mCursor.moveToFirst()) {

				int contentColumn = mCursor.getColumnIndex(Messages.COLUMN_NAME_MESSAGE);
				int left_alignColumn = mCursor.getColumnIndex(Messages.COLUMN_NAME_LEFT_ALIGN);
				int creatorColumn = mCursor.getColumnIndex(Messages.COLUMN_NAME_CREATOR);
				int messageDateColumn = mCursor.getColumnIndex(Messages.COLUMN_NAME_MESSAGE_DATE);
				int tipIdColumn = mCursor.getColumnIndex(Messages.COLUMN_NAME_TIP_ID);
				do {
					final Message message = new Message();
				
					message.setContent(mCursor.getString(contentColumn));	
					// The boolean is stored as 1 or 0, so any positive value means left-aligned.
					message.left = mCursor.getInt(left_alignColumn) > 0;
					message.setCreator(mCursor.getString(creatorColumn));
					message.setMessageDate(mCursor.getLong(messageDateColumn));
					message.setTipId(mCursor.getString(tipIdColumn));
		
					messages.add(message);

				} while (mCursor.moveToNext());
			}
			mCursor.close();

			return messages;
		}

		@Override
		protected void onPostExecute(ArrayList<Message> messages) {
					
			// Runs on the UI thread and replaces the adapter on each load, so the adapter field
			// always refers to the most recently loaded list.
			adapter = new MessagesAdapter(mContext, messages);
			messages_list.setAdapter(adapter);

		}

	}
	
	/* 
	 * Adapter that shows the messages of a tip as chat bubbles
	 */
	private class MessagesAdapter extends BaseAdapter {

		private final Context context;
		private final ArrayList<Message> data;

		public MessagesAdapter(final Context context,
				final ArrayList<Message> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Message getItem(final int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
		
	    /**
	     * Appends to the adapter's own list and redraws, without reloading from the database.
	     */
	    public void add(Message object) {
	        data.add(object);
	        notifyDataSetChanged();
	    }
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			Log.d(TAG, "getView " + convertView);

			// Rows are inflated only when no recycled view is given; the tag keeps the content
			// TextView so recycled rows skip that lookup.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(
						R.layout.message_list_item, null);
				final ListItemViewTag viewTag = new ListItemViewTag();
				viewTag.content = (TextView) convertView
						.findViewById(R.id.content);
				convertView.setTag(viewTag);
			}

			final Message message = this.getItem(position);
			final ListItemViewTag viewTag = (ListItemViewTag) convertView
					.getTag();
			
			//This holds the wrapper layout for gravity
			final LinearLayout wrapper = (LinearLayout)convertView.findViewById(R.id.wrapper);
			
			// Month/day/two-digit year, then 12-hour time with an AM/PM marker, appended after the
			// message text.
			String dateFormat = "MM/dd/yy h:mm aaa";
			viewTag.content.setText(message.getContent() + " : " + DateFormat.format(dateFormat, new Date(message.getMessageDate())));
			
			// Left messages get the yellow bubble pushed to the left; all others get the green
			// bubble on the right.
			viewTag.content.setBackgroundResource(message.left ? R.drawable.bubble_yellow : R.drawable.bubble_green);
			wrapper.setGravity(message.left ? Gravity.LEFT : Gravity.RIGHT);

			return convertView;
		}

		class ListItemViewTag {
			public TextView content;
			public int position;
		}

	}
	
	
	private class MessagesUpdater extends AsyncTask<Void, Void, Boolean> {
		private final Context mContext;

		//  This constructor receives a reference to the activity's context
		public MessagesUpdater(Context context) {
			mContext = context;
			Log.d(TAG, "MessagesUpdater");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean new_messages = false;
			Log.d(TAG, "MessagesUpdater doInBackground");
			// The screen's tip is asked for once, so a tip with no messages yet gets its replies too.
			InputStream stream = WebUtil
					.getInputStreamFromUrl(mContext.getString(R.string.tip_url)
							+ "?id=" + tipId);
			String responseAsStringFromStream = WebUtil.XMLStringFromInputStream(stream);
			Tip tip = new Tip();
			tip.setId(tipId);
			// A compare is sufficient to see if messages have been added on the server
			if (tip.CheckForNewMessages(responseAsStringFromStream)) {
			
				// Clears the stored messages, then rebuilds them from the same response string
				// that was compared.
				tip.CleanMessagesFromDB();
				// Store the messages from the server in the database
				tip.CreateMessagesFromXMLString(responseAsStringFromStream);
				new_messages = true;

			}
			// if the messages are new
			// then reload the list
			return new_messages;
		}

		@Override
		protected void onPostExecute(Boolean new_messages) {
			
			// Reloads from the database only when the server reported new messages for this tip.
			if (new_messages) {
				// The reload installs a new adapter when it finishes; the notify below acts on the
				// adapter that is current at this moment.
				loadList = new LoadMessageList(mContext);
				loadList.execute();
				
				adapter.notifyDataSetChanged();

			}

		}

	}

	// Posts a message to the server on its own thread
	private class PostMessage extends AsyncTask<Message, Void, Message> {

		private Context mContext;

		public PostMessage(Context context) {
			mContext = context;
		}

		@Override
		protected Message doInBackground(Message... message) {

			String urlString = mContext.getString(R.string.tip_url);

			// A new client is made for each post and its connection manager is shut down in
			// finally, on success and failure alike.
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(urlString);
			
			try {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("groupId", mContext.getString(R.string.group_id)));
				// The message's tip id is sent as the "tipster" field.
				nameValuePairs.add(new BasicNameValuePair("tipster", message[0].getTipId()));
				nameValuePairs.add(new BasicNameValuePair("message", message[0].getContent()));
				nameValuePairs.add(new BasicNameValuePair ("deviceId", "12345"));
				
				// This constructor can throw UnsupportedEncodingException, which is an IOException
				// and so lands in the catch below.
				UrlEncodedFormEntity params = new UrlEncodedFormEntity(nameValuePairs);
				
				httppost.setEntity(params);
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				
				Log.d(TAG, response.toString());
			
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
				
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				// Releases the connection, whose response body is not read.
				httpclient.getConnectionManager().shutdown();
			}
			
			// Only a message the server got is returned, to be saved locally and shown.
			return message[0];
			
		}
		/*
		 * The message comes back as an argument to onPostExecute
		 * and is stored in the database and added to the list
		 */
		@Override
		protected void onPostExecute(Message message) {
			// A message the server never got stays in the box, to be sent again.
			if (message == null) {
				// A null result means the request threw, so nothing is stored and the typed text
				// stays in the box to be sent again.
				return;
			}
			// put the message in the messages provider
			int id = Message.createMessageInDB(message);
			message.setId(id);
			adapter.add(message);
			
			// clear the editText
			message_content.setText("");

			
		}
	}
	
}
