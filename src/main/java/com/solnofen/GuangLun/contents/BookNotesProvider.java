/*
 * Stores courses and schedules in a local SQLite database and serves them through the
 * ContentProvider interface. The constructor registers a collection URI and a "/#" item URI for
 * each of the two tables, and each operation switches on the matched code, throwing
 * IllegalArgumentException for anything else. onCreate opens the database once through
 * DatabaseHelper and keeps it in _db for every later call. Inserts and updates run inside a
 * transaction, and each write notifies observers of the URI it was given.
 */
package com.solnofen.GuangLun.contents;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Provider for book notes which keeps track of reading progresses
 *
 */
public class BookNotesProvider extends ContentProvider {

	public static final String		TAG										= "BookNotesProvider";

	private static final String		DATABASE_NAME					= "bknotes.db";
	private static final String		SCHEDULES_TABLE				= "schedules";
	private static final String		NOTES_TABLE						= "notes";
	private static final String		BOOKMARKS_TABLE				= "bookmarks";
	private static final String		COURSES_TABLE					= "courses";
	private static final String		GURU_SERMONS_TABLE		= "guru_sermons";
	private static final String		QUESTIONS_TABLE				= "questions";

	private static final int			DATABASE_VERSION			= 2;

	/**
	 * Opened in onCreate and shared by every operation, which all expect onCreate to have
	 * succeeded.
	 */
	private SQLiteDatabase				_db;

	// URI matcher so we know what table is being queried
	private final static int			COURSES								= 1;
	private final static int			COURSES_ID						= 2;
	private final static int			SCHEDULES							= 3;
	private final static int			SCHEDULES_ID					= 4;
	/**
	 * The codes for notes, bookmarks, guru sermons and questions have no URI registered in the
	 * constructor, so match never returns them and such requests throw.
	 */
	private final static int			BOOKMARKS							= 5;
	private final static int			BOOKMARKS_ID					= 6;
	private final static int			NOTES									= 7;
	private final static int			NOTES_ID							= 8;
	private final static int			GURU_SERMONS					= 9;
	private final static int			GURU_SERMONS_ID				= 10;
	private final static int			QUESTIONS							= 11;
	private final static int			QUESTIONS_ID					= 12;

	/**
	 * Unregistered URIs give NO_MATCH, which falls into each switch's default branch.
	 */
	private final UriMatcher			_url_matcher					= new UriMatcher( UriMatcher.NO_MATCH );

	public BookNotesProvider() {

		super();

		_url_matcher.addURI( BookNotesProviderUtils.AUTHORITY, COURSES_TABLE, COURSES );
		// "#" matches only a numeric segment, so "courses/7" gives COURSES_ID while "courses/abc"
		// matches nothing.
		_url_matcher.addURI( BookNotesProviderUtils.AUTHORITY, COURSES_TABLE + "/#", COURSES_ID );
		_url_matcher.addURI( BookNotesProviderUtils.AUTHORITY, SCHEDULES_TABLE, SCHEDULES );
		_url_matcher.addURI( BookNotesProviderUtils.AUTHORITY, SCHEDULES_TABLE + "/#", SCHEDULES_ID );
	};

	@Override
	public int delete( Uri url, String where, String[] selection_args ) {

		int count;

		// Only whole-table URIs are accepted; an item URI such as "courses/7" throws, so a single
		// row is removed through the where clause. A null where removes every row of the table.
		switch ( _url_matcher.match( url ) ) {
		case COURSES:
			Log.w( TAG, "provider courses delete!" );
			count = _db.delete( COURSES_TABLE, where, selection_args );
			getContext().getContentResolver().notifyChange( url, null, true );
			break;
		case SCHEDULES:
			Log.w( TAG, "provider schedules delete!" );
			count = _db.delete( SCHEDULES_TABLE, where, selection_args );
			getContext().getContentResolver().notifyChange( url, null, true );
			break;
		default:
			throw new IllegalArgumentException( "Unknown URL " + url );
		}

		return count;
	}

	@Override
	public String getType( Uri url ) {

		String s;
		switch ( _url_matcher.match( url ) ) {
		case COURSES:
			s = CoursesColumns.CONTENT_TYPE;
			break;
		case COURSES_ID:
			s = CoursesColumns.CONTENT_ITEMTYPE;
			break;
		case SCHEDULES:
			s = SchedulesColumns.CONTENT_TYPE;
			break;
		case SCHEDULES_ID:
			s = SchedulesColumns.CONTENT_ITEMTYPE;
			break;
		default:
			throw new IllegalArgumentException( "Unknown URL " + url );
		}

		return s;
	}

	@Override
	public Uri insert( Uri url, ContentValues initial_values ) {

		ContentValues values;
		// A null argument becomes an empty ContentValues; because "_id" is named as the null
		// column, SQLite still writes a row of defaults.
		if (initial_values != null) {
			values = initial_values;
		} else {
			values = new ContentValues();
		}

		Uri result = null;

		try {
			_db.beginTransaction();
			// An unknown URL throws before setTransactionSuccessful, so endTransaction rolls the
			// transaction back; item URIs are not accepted for insert.
			switch ( _url_matcher.match( url ) ) {
			case COURSES:
				result = insertCourse( url, values );
				break;
			case SCHEDULES:
				result = insertSchedule( url, values );
				break;
			default:
				throw new IllegalArgumentException( "Unknown URL " + url );
			}
			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}

		return result;
	}

	/*
	 * This inserts a schedule into the database a new reading track schedule.
	 */
	private Uri insertSchedule( Uri url, final ContentValues values ) {

		Log.d( TAG, "BookNotesProvider.insertSchedule" );

		long row_id = _db.insert( SCHEDULES_TABLE, "_id", values );
		// insert returns -1 on failure; the throw leaves the outer insert without marking the
		// transaction successful, so nothing is committed.
		if (row_id < 0) {
			throw new SQLiteException( "Failed to insert row into " + url );
		}

		// Row id 7 yields the content URI followed by "/7", which the SCHEDULES_ID branch of query
		// can read back.
		Uri new_url = ContentUris.appendId( SchedulesColumns.CONTENT_URI.buildUpon(), row_id ).build();
		// Observers of the collection url passed in are notified, not those of the new item URI.
		getContext().getContentResolver().notifyChange( url, null, true );

		return new_url;
	}


	/*
	 * This inserts a course into the database.
	 */
	private Uri insertCourse( Uri url, final ContentValues values ) {

		Log.d( TAG, "BookNotesProvider.insertCourse" );
		long row_id = _db.insert( COURSES_TABLE, "_id", values );

		if (row_id < 0) {
			throw new SQLiteException( "Failed to insert row into " + url );
		}

		Uri new_url = ContentUris.appendId( CoursesColumns.CONTENT_URI.buildUpon(), row_id ).build();
		getContext().getContentResolver().notifyChange( url, null, true );

		return new_url;
	}


	@Override
	public boolean onCreate() {

		DatabaseHelper dbHelper = new DatabaseHelper( getContext() );

		// Creates the tables on first open, or runs onUpgrade when the stored version is older
		// than DATABASE_VERSION.
		_db = dbHelper.getWritableDatabase();

		if (_db == null) {
			Log.w( TAG, "onCreate - null db" );
		}

		// Returning false reports that the provider could not start.
		return _db != null;
	}

	@Override
	public Cursor query( Uri url, String[] projection, String selection, String[] selection_args, String sort ) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		String sortOrder = null;

		switch ( _url_matcher.match( url ) ) {
		case COURSES:
			qb.setTables( COURSES_TABLE );
			// The caller's sort wins; the default order applies only to collection queries, and
			// item queries pass a null order.
			if (sort != null) {
				sortOrder = sort;
			} else {
				sortOrder = CoursesColumns.DEFAULT_SORT_ORDER;
			}
			break;
		case COURSES_ID:
			qb.setTables( COURSES_TABLE );
			qb.appendWhere( "_id=" + url.getPathSegments().get( 1 ) );
			break;
		case SCHEDULES:
			qb.setTables( SCHEDULES_TABLE );
			if (sort != null) {
				sortOrder = sort;
			} else {
				sortOrder = SchedulesColumns.DEFAULT_SORT_ORDER;
			}
			break;
		case SCHEDULES_ID:
			qb.setTables( SCHEDULES_TABLE );
			qb.appendWhere( "_id=" + url.getPathSegments().get( 1 ) );
			break;
		default:
			throw new IllegalArgumentException( "Unknown URL " + url );
		}

		Cursor c = qb.query( _db, projection, selection, selection_args, null, null, sortOrder );
		// Ties the cursor to the queried URI so the notifyChange calls in insert, update and
		// delete can signal it to reload.
		c.setNotificationUri( getContext().getContentResolver(), url );

		return c;
	}

	@Override
	public int update( Uri url, ContentValues values, String where, String[] selection_args ) {

		int count = -1;

		try {
			_db.beginTransaction();

			switch ( _url_matcher.match( url ) ) {
			case COURSES:
				count = _db.update( COURSES_TABLE, values, where, selection_args );
				break;
			case COURSES_ID: {
				String course_id = url.getPathSegments().get( 1 );
				// The caller's where is wrapped in parentheses so an OR inside it cannot escape
				// the id test: id 7 with "a=1 OR b=2" becomes "_id=7 AND (a=1 OR b=2)".
				count = _db.update( COURSES_TABLE, values, "_id=" + course_id
						+ (!TextUtils.isEmpty( where ) ? " AND (" + where + ')' : ""),
						selection_args );
			}
				break;
			case SCHEDULES:
				count = _db.update( SCHEDULES_TABLE, values, where, selection_args );
				break;
			case SCHEDULES_ID: {
				String schedule_id = url.getPathSegments().get( 1 );
				count = _db.update( SCHEDULES_TABLE, values, "_id=" + schedule_id
						+ (!TextUtils.isEmpty( where ) ? " AND (" + where + ')' : ""),
						selection_args );
			}
				break;
			default:
				throw new IllegalArgumentException( "Unknown URL " + url );
			}

			_db.setTransactionSuccessful();
		} finally {
			_db.endTransaction();
		}

		// Sent after the transaction ends, even when no row changed; a thrown exception skips it.
		getContext().getContentResolver().notifyChange( url, null, true );

		return count;
	}

	// helper to initialize the book notes database
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {

			super( context, DATABASE_NAME, null, DATABASE_VERSION );
		}

		@Override
		public void onCreate( SQLiteDatabase db ) {

			// Only the courses and schedules tables are created; the other table names have no
			// schema here.
			db.execSQL( "CREATE TABLE " + COURSES_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "created_date INTEGER, "
					+ "modified_date INTEGER, "
					+ "wid INTEGER, "
					+ "name_tw STRING, "
					+ "name_cn STRING, "
					+ "book_idx INTEGER, "
					+ "with_date_range INTEGER DEFAULT '0', "
					+ "start_date INTEGER DEFAULT '0', "
					+ "end_date INTEGER DEFAULT '0', "
					+ "description_tw STRING, "
					+ "description_cn STRING"
					+ ");" );
			// course_id defaults to 0, the value BookNotesProviderUtils names
			// MY_SCHEDULES_COURSE_ID, so a schedule inserted without a course belongs to that id.
			db.execSQL( "CREATE TABLE " + SCHEDULES_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "created_date INTEGER, "
					+ "modified_date INTEGER, "
					+ "course_id INTEGER DEFAULT '0', "
					+ "name STRING, "
					+ "book_idx INTEGER, "
					+ "is_range INTEGER DEFAULT '0', "
					+ "with_date_range INTEGER DEFAULT '0', "
					+ "with_audio_range INTEGER DEFAULT '0', "
					+ "start_idx INTEGER, "
					+ "start_word_idx INTEGER DEFAULT '0', "
					+ "end_idx INTEGER DEFAULT '0', "
					+ "end_word_idx INTEGER DEFAULT '0', "
					+ "start_date INTEGER DEFAULT '0', "
					+ "end_date INTEGER DEFAULT '0', "
					+ "start_audio_file STRING, "
					+ "start_audio_sec INTEGER, "
					+ "end_audio_file STRING, "
					+ "end_audio_sec INTEGER, "
					+ "read_num INTEGER DEFAULT '0', "
					+ "description STRING, "
					+ "note STRING"
					+ ");" );
		}

		/**
		 * Drops the courses and schedules tables and all their rows before rebuilding the tables.
		 */
		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

			Log.w( TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data" );
			db.execSQL( "DROP TABLE IF EXISTS " + COURSES_TABLE );
			db.execSQL( "DROP TABLE IF EXISTS " + SCHEDULES_TABLE );
			// Rebuilds both tables with the current schema after the drops.
			onCreate( db );
		}
	}
}
