package com.alrivex.BU.PD.Tips;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URIs for the messages table; _ID comes from BaseColumns.
 */
public final class Messages implements BaseColumns {

	  private Messages() {
	  }

	  public static final String TABLE_NAME = "messages";

	  public static final String COLUMN_NAME_TIP_ID = "tip_id";
	  public static final String COLUMN_NAME_CREATOR = "creator";
	  public static final String COLUMN_NAME_MESSAGE = "message";
	  public static final String COLUMN_NAME_LEFT_ALIGN = "left_align";
	  public static final String COLUMN_NAME_MESSAGE_DATE = "message_date";
	  public static final String COLUMN_NAME_CREATE_DATE = "created";
	  public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

	  /**
	   * The provider applies no default order, so this takes effect only when a caller passes it
	   * as sortOrder.
	   */
	  public static final String DEFAULT_SORT_ORDER = "modified DESC";

	  private static final String PATH_MESSAGES = "/messages";
	  private static final String PATH_MESSAGE_ID = "/messages/";

	  /*
	   * The content:// style URL for the table
	   */
	  public static final Uri CONTENT_URI = Uri
	      .parse(Tips.CONTENT_ID_URI_PATTERN + PATH_MESSAGES);
	  
	  /*
	   * The base content:// content style URI for this table.
	   */
	  public static final Uri CONTENT_ID_URI_BASE = Uri
	      .parse(Tips.CONTENT_ID_URI_PATTERN + PATH_MESSAGE_ID);

	  /*
	   * The content URI match pattern for a single row with an unique id
	   * uses the "#" symbol as a wildcard matching one or more digits.
	   */
	  public static final Uri CONTENT_ID_URI_PATTERN = Uri
	      .parse(Tips.CONTENT_ID_URI_PATTERN + PATH_MESSAGE_ID + "#");

	  /**
	   * Index 1 is the path segment the provider reads as the tip id in tips/<id>/messages.
	   */
	  public final static int MESSAGE_ID_PATH_POSITION = 1;
	
}
