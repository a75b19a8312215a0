/*
 * Shows the tips stored through the content provider in a list and refreshes them from the server.
 * onCreate starts LoadTipList, which reads every tip row off the UI thread, installs the adapter
 * and row-click handler, then runs a first TipUpdater. onResume schedules mUpdateTipTask, which
 * starts a TipUpdater and reposts itself every 7000 ms until onPause, a row click or the new-tip
 * action removes it. TipUpdater fetches each tip's XML in the background and rewrites changed tips
 * in the database, then redraws the list if any tip reports new messages. The adapter field is
 * shared by both tasks, the menu and the click handler.
 */
package com.alrivex.BU.PD.Tips;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class TipListActivity extends SherlockActivity implements View.OnClickListener {

	private static final String TAG = "TipListActivity";

	/**
	 * Shown only by the refresh button; TipUpdater.onPostExecute dismisses it if it is showing.
	 */
	private ProgressDialog	dialog;
	private TextView        updated_at;
	private ImageButton     update_button;

	/**
	 * Set to this in onCreate so the Runnable and button handler can hand the activity to
	 * TipUpdater.
	 */
	private Context mTipListContext;

	private TipsAdapter adapter;
	private ArrayList<Tip> mTips;
	
	private ListView tips_list;
	private Handler mHandler = new Handler();

	// Polls the server for new messages every 7 seconds
	private Runnable mUpdateTipTask = new Runnable() {
		public void run() {

			Log.d(TAG, "mUpdateTipTask Run");

			TipUpdater tip_updater = new TipUpdater(mTipListContext);
			tip_updater.execute();

			// Reposting from inside run keeps the cycle going; each run starts a new TipUpdater
			// without waiting for the previous one to finish.
			mHandler.postDelayed(this, 7000);
		}
	};	

	private class TipUpdater extends AsyncTask<Void, Void, Boolean> {

		private final Context mContext;

		public TipUpdater(Context context) {
			super();
			mContext = context;

			Log.d(TAG, "TipUpdater");
		}

		// Copied on the UI thread, so a tip removed there meanwhile shifts no tip out of this refresh.
		private ArrayList<Tip> tips;

		@Override
		protected void onPreExecute() {
			updated_at.setText("Refreshing....");
			tips = adapter == null ? null : new ArrayList<Tip>(adapter.data);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d(TAG, "TipUpdater doInBackground");

			// tips is null when LoadTipList has not finished yet, so the loop is skipped and false
			// is returned.
			Boolean notify = false;
			if (tips != null) {

				for (int i = 0; i < tips.size(); i++) {
					Tip tip = tips.get(i);

					// The tip id is appended as a query parameter, so id 5 requests tip_url
					// followed by "?id=5".
					InputStream tip_input = WebUtil.getInputStreamFromUrl(mContext.getString(R.string.tip_url)+"?id="+tip.getId());
					String xml_string = WebUtil.XMLStringFromInputStream(tip_input);

					if (tip.CheckForNewMessages(xml_string)) {
						// Only tips whose XML passes CheckForNewMessages are rewritten: the unseen
						// flag follows whether the message count is above zero, the row is saved,
						// and its stored messages are replaced by those parsed from the same XML.
						tip.setNew(tip.getMessageCount() > 0);

						tip.updateDB();
						tip.CleanMessagesFromDB();
						tip.CreateMessagesFromXMLString(xml_string);

						// Once one tip reports new messages, notify stays true; later tips are
						// still fetched and saved.
						notify = notify || tip.hasNewMessages();
					}
				}
			}

			return notify;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			// The list is redrawn only when a tip reported new messages, but the timestamp below
			// is updated after every run.
			if (result) {
				adapter.notifyDataSetChanged();
			}

			// Month abbreviation, day, year, then 12-hour time with an AM/PM marker.
			String date = "MMM d, yyyy h:mm aaa";
			updated_at.setText( "Updated: " + DateFormat.format(date, new Date()) );
		}
	}
	
	private class LoadTipList extends AsyncTask<Void, Void, ArrayList<Tip>> {

		private final Context mContext;

		public LoadTipList(Context context) {
			super();

			mContext = context;
			Log.d(TAG, "loadTipList");
		}

		@Override
		protected ArrayList<Tip> doInBackground(Void... voids) {

			ContentResolver cr = getContentResolver();
			Cursor tips_cursor = cr.query( Tips.CONTENT_URI, null, null, null, null);

			// Capacity matches the row count; on an empty table moveToFirst fails and an empty
			// list is returned.
			ArrayList<Tip> data = new ArrayList<Tip>( tips_cursor.getCount() );

			if (tips_cursor.moveToFirst()){
				int id_col_index     = tips_cursor.getColumnIndex( Tips._ID );
				int subject_col_index= tips_cursor.getColumnIndex( Tips.COLUMN_NAME_SUBJECT );
				int location_col_index = tips_cursor.getColumnIndex( Tips.COLUMN_NAME_LOCATION );
				int unseen_col_index = tips_cursor.getColumnIndex( Tips.COLUMN_NAME_UNSEEN );

				do {
					Tip tip = new Tip();

					tip.setId( tips_cursor.getString(id_col_index) );
					tip.setTitle( tips_cursor.getString(subject_col_index) );
					tip.setLocation( tips_cursor.getString(location_col_index) );
					// unseen is stored as an integer; any positive value marks the tip as new.
					tip.setNew( tips_cursor.getInt(unseen_col_index) > 0 );

					data.add(tip);

				} while (tips_cursor.moveToNext());

			}

			tips_cursor.close(); //close cursor

			return data;
		}

		@Override
		protected void onPostExecute(ArrayList<Tip> result) {
			// Runs on the UI thread before the TipUpdater below starts, so its onPreExecute finds
			// this adapter to copy.
			adapter = new TipsAdapter(mContext, result);
			tips_list.setAdapter(adapter);

			//attach listener to TipListView list items
			tips_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Tip clicked_tip = (Tip ) tips_list.getItemAtPosition(position);
					clicked_tip.setNew(false);
					Intent intent = new Intent( getApplicationContext(), MessageListActivity.class);
					intent.putExtra("tipId", clicked_tip.getId());

					clicked_tip.setNew(false);
					// The cleared flag is saved before the message screen opens.
					clicked_tip.updateDB();
					adapter.notifyDataSetChanged();

					// Polling stops before leaving; onResume schedules it again on return.
					mHandler.removeCallbacks(mUpdateTipTask);
					startActivity(intent);
				}
			});

			mTips = result;

			//Load and display new messages from web
			TipUpdater tip_updater = new TipUpdater(mContext);
			tip_updater.execute();

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tip_list);

		dialog = new ProgressDialog(this);
		tips_list = (ListView) findViewById(R.id.tips_list);
		updated_at = (TextView) findViewById(R.id.updated_at);

		update_button = (ImageButton) findViewById(R.id.update_button);
		// The activity handles both the refresh button and each row's remove icon in onClick.
		update_button.setOnClickListener(this);

		mTipListContext = this;

		LoadTipList loadList = new LoadTipList(this);
		loadList.execute();
	}

	@Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        
        //stop
        mHandler.removeCallbacks(mUpdateTipTask);

        //start
        mHandler.postDelayed(mUpdateTipTask, 7000);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling stops while the screen is away; onResume starts it again.
		mHandler.removeCallbacks(mUpdateTipTask);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.activity_tip_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		switch (item.getItemId()) {
			case R.id.edit_button:
				// The adapter is null until LoadTipList finishes.
				if (adapter != null) {
					// Reveals the remove icon on every row at the next redraw.
					adapter.show_remove = true;
					adapter.notifyDataSetChanged();
				}

				break;
			case R.id.new_tip_button:
				//stop
				mHandler.removeCallbacks(mUpdateTipTask);
				
				// Polling is stopped before leaving; onResume restarts it on return.
				startActivity( new Intent(getApplicationContext(), NewTipActivity.class) );
				overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);

				break;
			default:
			retval = super.onOptionsItemSelected(item);
			break;
		}

		return retval;
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.update_button:
				// show the progress dialog
				dialog.setMessage("Refreshing...");
				dialog.setCancelable(false);
				dialog.show();

				TipUpdater tip_updater = new TipUpdater(mTipListContext);
				tip_updater.execute();

				break;
			case R.id.remove:
				// getView tagged this icon with the row's tip.
				Tip tip = (Tip) view.getTag();
				tip.deleteFromDB();
				
				// Removes the tip from the adapter's list only; a TipUpdater already running keeps
				// working on its own copy.
				adapter.remove(tip);
				// Remove icons are hidden again after each deletion.
				adapter.show_remove = false;
				adapter.notifyDataSetChanged();

				break;
		}
	}

	private class TipsAdapter extends BaseAdapter {

		private final ArrayList<Tip> data;
		private final Context context;
		public Boolean show_remove = false;
		
		public TipsAdapter( Context context,  ArrayList<Tip> data ) {

			super();

			this.context = context;
			this.data = data;
		}
		
		public void remove(Tip tip) {
			data.remove(tip);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Tip getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which shift when a tip is removed.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "getView "+convertView);

			if( convertView == null ) {
				LayoutInflater inflater =  LayoutInflater.from(context);
				// Rows are recycled: a new row is inflated and its child views looked up only when
				// no convertView is passed, and the tag keeps them for reuse.
				convertView = inflater.inflate(R.layout.tip_list_item, null);

				ListItemViewTag tag = new ListItemViewTag();

				tag.title = (TextView) convertView.findViewById(R.id.title);
				tag.image_new = (ImageView) convertView.findViewById(R.id.image_new);
				tag.remove = (ImageView) convertView.findViewById(R.id.remove);

				convertView.setTag(tag);
			}

			Tip tip = getItem(position);

			ListItemViewTag tag = (ListItemViewTag) convertView.getTag();
			
			tag.remove.setTag(tip);
			tag.title.setText( tip.getTitle() );
			tag.image_new.setVisibility( (tip.hasNewMessages()) ? View.VISIBLE : View.INVISIBLE );
			// The adapter's context is the activity passed to LoadTipList, so this cast succeeds
			// and remove clicks reach onClick.
			tag.remove.setOnClickListener((View.OnClickListener) context);
			// GONE frees the icon's space, while image_new uses INVISIBLE so titles keep their
			// position.
			tag.remove.setVisibility( (show_remove) ? View.VISIBLE : View.GONE );

			return convertView;
		}

		class ListItemViewTag {
			public ImageView image_new;
			public TextView title;
			public ImageView remove;
			public int position;
		}

	}
}
