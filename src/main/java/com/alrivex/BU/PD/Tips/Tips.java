/*
 * Holds the table name, content URIs and column names used to query tips through the provider.
 * CONTENT_URI addresses the whole table, CONTENT_ID_URI_BASE is the prefix a tip id is appended
 * to, and CONTENT_ID_URI_PATTERN matches such single-tip URIs.
 */
package com.alrivex.BU.PD.Tips;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Tips implements BaseColumns {
    private Tips() {}

    public static final String TABLE_NAME = "tips";

    private static final String SCHEME = "content://";
    private static final String PATH_TIPS = "/tips";
    private static final String PATH_TIP_ID = "/tips/";
    /**
     * In ".../tips/ID" the path segments are "tips" and the id, so the id is segment 1.
     */
    public static final int TIP_ID_PATH_POSITION = 1;
    public static final Uri CONTENT_URI =  Uri.parse(SCHEME +  AlriVexProvider.AUTHORITY + PATH_TIPS);
    public static final Uri CONTENT_ID_URI_BASE =  Uri.parse(SCHEME +  AlriVexProvider.AUTHORITY + PATH_TIP_ID);
    public static final Uri CONTENT_ID_URI_PATTERN =  Uri.parse(SCHEME +  AlriVexProvider.AUTHORITY + PATH_TIP_ID + "*");

    public static final String COLUMN_NAME_SUBJECT = "subject";
    public static final String COLUMN_NAME_LOCATION = "location";
    public static final String COLUMN_NAME_UNSEEN = "unseen";
    public static final String COLUMN_NAME_CREATE_DATE = "created";
    public static final String COLUMN_NAME_MODIFICATION_DATE = "modified";

    /**
     * Sorts by the modified column, newest first.
     */
    public static final String DEFAULT_SORT_ORDER = "modified DESC";
}
