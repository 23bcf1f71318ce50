/*
 * Names a gurusermons table for ContentResolver calls: its content URI under the same authority as
 * courses, the directory and item MIME types, the default sort by _id, and column names covering
 * dates, guru, description, feedback type and a server id, with _ID inherited from BaseColumns.
 */
package com.solnofen.GuangLun.contents;

import android.net.Uri;
import android.provider.BaseColumns;

public interface GurusermonsColumns extends BaseColumns {
	public static final Uri CONTENT_URI = Uri
	        .parse("content://com.solnofen.GuangLun/gurusermons");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solnofen.gurusermon";
	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.solnofen.gurusermon";

	public static final String DEFAULT_SORT_ORDER = "_id";

	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String GURU_ID = "guru_id";
	public static final String DESCRIPTION = "description";
	public static final String DATE = "date";
	public static final String FEEDBACK_TYPE = "feedback_type";
        public static final String SERVER_ID = "sid";
}
