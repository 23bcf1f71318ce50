/*
 * Names the courses table for ContentResolver calls: its content URI under the app's authority,
 * the MIME types for a directory and for one item, the default sort column, and the column names
 * that BookNotesProviderUtilsImpl reads and writes, with _ID inherited from BaseColumns.
 */
package com.solnofen.GuangLun.contents;

import android.net.Uri;
import android.provider.BaseColumns;

public interface CoursesColumns extends BaseColumns {
	public static final Uri CONTENT_URI = Uri
	        .parse("content://com.solnofen.GuangLun/courses");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solnofen.course";
	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.solnofen.course";

	/**
	 * findCourse and getCoursesCursor append " ASC", " DESC" or a LIMIT clause to this value, so
	 * it must stay a bare column name.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id";

	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String WORLDWIDE_ID = "wid";
	public static final String NAME_TW = "name_tw";
	public static final String NAME_CN = "name_cn";
	public static final String BOOK_IDX = "book_idx";
	public static final String WITH_DATE_RANGE = "with_date_range";
	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String DESCRIPTION_TW = "description_tw";
	public static final String DESCRIPTION_CN = "description_cn";
}
