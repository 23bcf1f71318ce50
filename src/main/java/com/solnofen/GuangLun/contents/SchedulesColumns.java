package com.solnofen.GuangLun.contents;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and URI for the schedules table. _ID comes from BaseColumns. Every string here must
 * match the stored column name exactly.
 */
public interface SchedulesColumns extends BaseColumns {
	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri
			.parse("content://com.solnofen.GuangLun/schedules");

	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of
	 * Schedule.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solnofen.schedule";

	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
	 * Schedule.
	 */
	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.solnofen.schedule";

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "modified_date";

	// define columns
	public static final String COURSE_ID = "course_id";
	/**
	 * The flag columns below store 1 for true and 0 for false, as the Schedule int fields do.
	 */
	public static final String NAME = "name";
	public static final String BOOK_IDX = "book_idx";
	public static final String WITH_DATE_RANGE = "with_date_range"; // if
																	// schedule
																	// in some
																	// date range
																	// 1:true
																	// 0:false
	public static final String WITH_AUDIO_RANGE = "with_audio_range"; // if
																		// schedule
																		// in
																		// audio
																		// range
																		// 1:true
																		// 0:false

	public static final String IS_RANGE = "is_range"; // is range or single
														// position

	public static final String START_IDX = "start_idx";
	/**
	 * START_IDX above holds a segment/page/line value packed by Schedule.toIdx. The word index is
	 * kept in its own column.
	 */
	public static final String START_WORD_IDX = "start_word_idx";
	/**
	 * Packed the same way as START_IDX.
	 */
	public static final String END_IDX = "end_idx";
	public static final String END_WORD_IDX = "end_word_idx";

	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";

	public static final String START_AUDIO_FILE = "start_audio_file";
	/**
	 * Whole seconds, held as an int in Schedule.
	 */
	public static final String START_AUDIO_SEC = "start_audio_sec";
	public static final String END_AUDIO_FILE = "end_audio_file";
	public static final String END_AUDIO_SEC = "end_audio_sec";

	/**
	 * Schedule.incReadNum raises this count by one.
	 */
	public static final String READ_NUM = "read_num";
	public static final String NOTE = "note";
	public static final String DESCRIPTION = "description";
	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
}
