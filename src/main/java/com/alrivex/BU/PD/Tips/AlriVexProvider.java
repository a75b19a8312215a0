package com.alrivex.BU.PD.Tips;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves two tables, tips and messages. Any URI that no case matches throws SQLException rather
 * than returning null or zero.
 */
public class AlriVexProvider extends ContentProvider {

	  private static final String TAG = "AlriVexProvider";

	  private static final String DATABASE_NAME = "citizen_observer.db";
	  private static final int DATABASE_VERSION = 1;

	  // UriMatcher stuff
	  private static final int TIPS = 100;
	  private static final int TIP_ID = 150;
	  private static final int MESSAGES = 200;
	  private static final int DELETE_MESSAGES = 299;
	  private static final int MESSAGE_ID = 250;

	  /**
	   * AUTHORITY is declared further down, but it is a compile-time constant string, so it
	   * already has its value when this static initializer runs.
	   */
	  private static final UriMatcher uriMatcher = getUriMatcher();

	  private static UriMatcher getUriMatcher() {
	    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	    // * matches strings
	    // # matches numbers
	    matcher.addURI(AlriVexProvider.AUTHORITY, "tips", TIPS);
	    matcher.addURI(AlriVexProvider.AUTHORITY, "tips/*", TIP_ID);
	    matcher.addURI(AlriVexProvider.AUTHORITY, "tips/*/messages", MESSAGES);
	    matcher.addURI(AlriVexProvider.AUTHORITY, "messages/#", MESSAGE_ID);
	    matcher.addURI(AlriVexProvider.AUTHORITY, "tips/*/messages/delete", DELETE_MESSAGES);

	    return matcher;
	  }

	  static class DatabaseHelper extends SQLiteOpenHelper {
	    DatabaseHelper(Context context) {
	      super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    // called when the database is created for the first time
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	      // The tip _id is a TEXT primary key, so tips are keyed by ids the caller supplies, not
	      // by generated numbers.
	      db.execSQL("CREATE TABLE tips (_id TEXT PRIMARY KEY,subject TEXT,location TEXT,unseen BOOLEAN,created INTEGER,modified INTEGER);");

	      // The foreign key is declared but not switched on, so delete() removes a tip's messages
	      // itself.
	      db.execSQL("CREATE TABLE " + Messages.TABLE_NAME + " (" + Messages._ID
		          + " INTEGER PRIMARY KEY AUTOINCREMENT," + Messages.COLUMN_NAME_TIP_ID + " TEXT,"
		          + Messages.COLUMN_NAME_MESSAGE + " TEXT,"
		          + Messages.COLUMN_NAME_CREATOR + " TEXT," + Messages.COLUMN_NAME_LEFT_ALIGN
		          + " BOOLEAN," + Messages.COLUMN_NAME_MESSAGE_DATE + " INTEGER,"
		          + Messages.COLUMN_NAME_CREATE_DATE + " INTEGER," + Messages.COLUMN_NAME_MODIFICATION_DATE + " INTEGER," + "FOREIGN KEY (" + Messages.COLUMN_NAME_TIP_ID + ") REFERENCES " + Tips.TABLE_NAME + " (" + Tips._ID + ")" +  ");");
	    }

	    /*
	     * Called when DATABASE_VERSION is increased from previous number.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }
	  }

	  // SQLiteOpenHelper subclass
	  private DatabaseHelper database;

	  // Sets up the Tips ContentProvider
	  @Override
	  public boolean onCreate() {
	    // This only builds the helper; the file is created or opened on the first
	    // getReadableDatabase or getWritableDatabase call.
	    database = new DatabaseHelper(getContext());
	    return true;
	  }

	  public static final String AUTHORITY = "com.alrivex.BU.PD.Tips.contentprovider";

	  /*
	   * Inserts a row of content (SQLite) into the Content Provider.
	   */
	  @Override
	  public Uri insert(Uri uri, ContentValues initialValues) {
	    long rowId;
	    switch (uriMatcher.match(uri)) {
	    case MESSAGES:
	    	// SQLite insert returns -1 on failure, and that value is still appended to the
	    	// returned URI.
	    	rowId = database.getWritableDatabase().insert(Messages.TABLE_NAME, null,
        	initialValues);
	      getContext().getContentResolver().notifyChange(uri, null);
	      // For example, row 7 under tips/abc/messages gives tips/abc/messages/7;
	      // Message.createMessageInDB parses that last segment.
	      return ContentUris.withAppendedId(uri, rowId);
	    case TIPS:
	      rowId = database.getWritableDatabase().insert(Tips.TABLE_NAME, null,
	          initialValues);
	      getContext().getContentResolver().notifyChange(uri, null);
	      // This URI carries the SQLite rowid, not the text _id value.
	      return Uri.parse(Tips.CONTENT_ID_URI_BASE.toString() + rowId);
	    default:
	      throw new SQLException("Failed to insert row into " + uri);
	    }
	  }

	  /*
	   * No MIME types are reported.
	   */
	  @Override
	  public String getType(Uri uri) {
	    return null;
	  }

	  /*
	   * Queries the database and returns a Cursor object that points to the
	   * result of the query.
	   */
	  @Override
	  public Cursor query(Uri uri, String[] projection, String selection,
	      String[] selectionArgs, String sortOrder) {
	    SQLiteDatabase db;
	    switch (uriMatcher.match(uri)) {
	    case TIPS:
	      db = database.getReadableDatabase();
	      return db.query(Tips.TABLE_NAME, projection, selection, selectionArgs,
	          null /* no group clause */, null /* no having clause */,
	          sortOrder);
	    case MESSAGES:
	      // the tip id is the second path segment
	      String tipIdQuery = uri.getPathSegments().get(Tips.TIP_ID_PATH_POSITION);
	      db = database.getReadableDatabase();
	      // The caller's selection and selectionArgs are ignored; rows are filtered only by the
	      // tip id from the path.
	      return db.query(Messages.TABLE_NAME, projection, Messages.COLUMN_NAME_TIP_ID + " = ?",
	    		  new String[] { tipIdQuery }, null /* no group clause */,
	          null /* no having clause */, sortOrder);
	    default:
	      throw new SQLException("Failed to select rows " + uri);
	    }
	  }

	  /*
	   * Updates a tip row or a single message row.
	   */
	  @Override
	  public int update(Uri uri, ContentValues values, String selection,
	      String[] selectionArgs) {
	    int rowsUpdated;
	    SQLiteDatabase db;
	    switch (uriMatcher.match(uri)) {
	    case MESSAGE_ID:
	      db = database.getWritableDatabase();
	      // The "#" pattern guarantees digits, so parseId yields a long and concatenating it
	      // cannot inject SQL.
	      rowsUpdated = db.update(Messages.TABLE_NAME, values, Messages._ID
	          + " = " + ContentUris.parseId(uri), null);
	      break;
	    case TIP_ID:
	      db = database.getWritableDatabase();
	      // get the id from Uri
	      String idQuery = uri.getPathSegments().get(Tips.TIP_ID_PATH_POSITION);
	      // The caller's selection is ignored; only the tip named in the path is updated.
	      rowsUpdated = db.update(Tips.TABLE_NAME, values, Tips._ID + " = ?",
	          new String[] { idQuery });
	      break;
	    default:
	      throw new SQLException("Failed to update row into " + uri);
	    }
	    return rowsUpdated;
	  }

	  /*
	   * Deletes rows based on a supplied content Uri
	   */
	  @Override
	  public int delete(Uri uri, String where, String[] whereArgs) {
	    int rowsAffected;
	    String idQuery;
	    SQLiteDatabase db;
	    switch (uriMatcher.match(uri)) {
	    case TIP_ID:
	    	/*
	    	 * This deletes a Tip row and all associated messages
	    	 */
	      db = database.getWritableDatabase();
	      // Messages are deleted before the tip. The returned count covers only the tip row, so it
	      // is 0 or 1.
	      idQuery = uri.getPathSegments().get(Tips.TIP_ID_PATH_POSITION);
	      //delete the messages
	      rowsAffected = db.delete(Messages.TABLE_NAME, Messages.COLUMN_NAME_TIP_ID + " = ?",
		          new String[] { idQuery });
	      //delete the tip
	      rowsAffected = db.delete(Tips.TABLE_NAME, Tips._ID + " = ?",
		          new String[] { idQuery });
	   
	      break;
	    case DELETE_MESSAGES:
	    	/*
	    	 * This removes the Messages of a Tip but keeps the Tip
	    	 */
	    	db = database.getWritableDatabase();
		    idQuery = uri.getPathSegments().get(Tips.TIP_ID_PATH_POSITION);
		    //delete the messages
		    rowsAffected = db.delete(Messages.TABLE_NAME, Messages.COLUMN_NAME_TIP_ID + " = ?",
			          new String[] { idQuery });
		    break;
	    default:
	      throw new SQLException("Failed to delete row into " + uri);
	    }
	    return rowsAffected;
	  }

}
