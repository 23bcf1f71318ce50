/*
 * Converts Schedule and Course objects to and from rows of two tables that the app's content
 * provider exposes, working through the ContentResolver of the stored context. Before a write, the
 * method stamps the creation or modification time on the caller's object, and createContentValues
 * then turns that object into a column map. Reads run a query, turn rows into objects with
 * createSchedule or createCourse, and close the cursor. The list readers fetch the newest rows by
 * descending _id and walk the cursor backward, so callers receive them oldest first. Errors caught
 * as RuntimeException are logged and reported as null, false, -1 or a partial list, while the two
 * delete methods let exceptions through.
 */
package com.solnofen.GuangLun.contents;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;

import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;

import java.util.ArrayList;

/**
 * Reads and writes schedules and courses through the content provider.
 */
public class BookNotesProviderUtilsImpl implements BookNotesProviderUtils {
	/**
	 * The Context to use for ContentResolver.
	 */
	private final Context _context;
    
	/**
	 * Keeps the context only and asks it for a ContentResolver on each call, so no cursor or
	 * connection is held between calls.
	 */
	public BookNotesProviderUtilsImpl(Context context) {
		_context = context;
	}
	
	/**
	 * Builds the column map that both insertSchedule and updateSchedule use, with one entry for
	 * each schedule column. Because _ID is included whenever the id is non-negative, an update
	 * also rewrites _ID with the same value it selects on. CREATED_DATE is always written from
	 * whatever the object holds, so an update stores the object's creation time as is.
	 */
	private static ContentValues createContentValues(Schedule schedule) {
		ContentValues values = new ContentValues();
		// 负数的 _id 不写入，由 SQLite 自动分配。
		if(schedule.getId() >= 0) {
			values.put(SchedulesColumns._ID, Long.valueOf(schedule.getId()));
		}
		values.put(SchedulesColumns.CREATED_DATE, Long.valueOf(schedule.getCreatedDate()));
		values.put(SchedulesColumns.MODIFIED_DATE, Long.valueOf(schedule.getModifiedDate()));
		values.put(SchedulesColumns.COURSE_ID, Long.valueOf(schedule.getCourseId()));
		values.put(SchedulesColumns.NAME, schedule.getName());
		values.put(SchedulesColumns.BOOK_IDX, Integer.valueOf(schedule.getBookIdx()));
		// The three flag columns are stored as the ints that isRange, withDateRange and
		// withAudioRange return.
		values.put(SchedulesColumns.IS_RANGE, Integer.valueOf(schedule.isRange()));
		values.put(SchedulesColumns.WITH_DATE_RANGE, Integer.valueOf(schedule.withDateRange()));
		values.put(SchedulesColumns.WITH_AUDIO_RANGE, Integer.valueOf(schedule.withAudioRange()));
		values.put(SchedulesColumns.START_IDX, Long.valueOf(schedule.getStartIdx()));
		values.put(SchedulesColumns.START_WORD_IDX, Integer.valueOf(schedule.getStartWordIdx()));
		values.put(SchedulesColumns.END_IDX, Long.valueOf(schedule.getEndIdx()));
		values.put(SchedulesColumns.END_WORD_IDX, Integer.valueOf(schedule.getEndWordIdx()));
		values.put(SchedulesColumns.START_DATE, Long.valueOf(schedule.getStartDate()));
		values.put(SchedulesColumns.END_DATE, Long.valueOf(schedule.getEndDate()));
		values.put(SchedulesColumns.START_AUDIO_FILE, schedule.getStartAudioFile());
		values.put(SchedulesColumns.START_AUDIO_SEC, Integer.valueOf(schedule.getStartAudioSec()));
		values.put(SchedulesColumns.END_AUDIO_FILE, schedule.getEndAudioFile());
		values.put(SchedulesColumns.END_AUDIO_SEC, Integer.valueOf(schedule.getEndAudioSec()));
		values.put(SchedulesColumns.READ_NUM, Integer.valueOf(schedule.getReadNum()));
		values.put(SchedulesColumns.DESCRIPTION, schedule.getDescription());
		values.put(SchedulesColumns.NOTE, schedule.getNote());
		return values;
	}
	
	/**
	 * Course counterpart of the schedule builder, shared by insertCourse and updateCourse. The
	 * same rules apply: _ID is written only when non-negative, and both dates are written from the
	 * object.
	 */
	private static ContentValues createContentValues(Course course) {
		ContentValues values = new ContentValues();
		// 负数的 _id 不写入，由 SQLite 自动分配。
		if(course.getId() >= 0) {
			values.put(CoursesColumns._ID, Long.valueOf(course.getId()));
		}
		values.put(CoursesColumns.CREATED_DATE, Long.valueOf(course.getCreatedDate()));
		values.put(CoursesColumns.MODIFIED_DATE, Long.valueOf(course.getModifiedDate()));
		values.put(CoursesColumns.WORLDWIDE_ID, Integer.valueOf(course.getWorldwideId()));
		values.put(CoursesColumns.NAME_TW, course.getNameTW());
		values.put(CoursesColumns.NAME_CN, course.getNameCN());
		values.put(CoursesColumns.BOOK_IDX, Integer.valueOf(course.getBookIdx()));
		values.put(CoursesColumns.WITH_DATE_RANGE, Integer.valueOf(course.withDateRange()));
		values.put(CoursesColumns.START_DATE, Long.valueOf(course.getStartDate()));
		values.put(CoursesColumns.END_DATE, Long.valueOf(course.getEndDate()));
		values.put(CoursesColumns.DESCRIPTION_TW, course.getDescriptionTW());
		values.put(CoursesColumns.DESCRIPTION_CN, course.getDescriptionCN());
		return values;
	}

	/**
	 * Writes one timestamp into both the created and modified dates of the caller's Schedule, so
	 * after the call the object carries the dates that were sent to the provider. Returns the
	 * resolver's result, or null if the insert throws; the dates stay set on the object in either
	 * case.
	 */
	@Override
	public Uri insertSchedule(Schedule schedule) {
		// 设置当前时间为新记录的创建与修改时间。
		// Gets the current system time in milliseconds 
		Time now = new Time();
        now.setToNow();
        // get time value in milliseconds.
        long timestamp = now.toMillis(false);
        schedule.setCreatedDate(timestamp);
        schedule.setModifiedDate(timestamp);
        
        Uri url = null;
		try {
			url = _context.getContentResolver().insert(
	                SchedulesColumns.CONTENT_URI, createContentValues(schedule));
		} catch (RuntimeException e) {
			Log.e("BookNotesProvider", "Caught unexpected exception.", e);
		}
		return url;
	}

	/**
	 * Matches the row with "_id=" followed by the schedule's id and counts success only when
	 * exactly one row changed. For example, an id of 42 with no stored row gives 0 rows and false.
	 * Only the modified date is refreshed, and the caller's object keeps that new date even when
	 * the update fails.
	 */
	@Override
	public boolean updateSchedule(Schedule schedule) {
		// 设置当前时间为修改时间。
		Time now = new Time();
        now.setToNow();
        long timestamp = now.toMillis(false);
        schedule.setModifiedDate(timestamp);
        
        boolean result = true;
		try {
			int rows = _context.getContentResolver().update(
	                SchedulesColumns.CONTENT_URI, createContentValues(schedule),
	                "_id=" + schedule.getId(), null);
			if(rows != 1)
				result = false;
		} catch (RuntimeException e) {
			Log.e("BookNotesProvider", "Caught unexpected exception.", e);
			result = false;
		}
		return result;
	}

	/**
	 * Deletes by id without catching exceptions, so provider errors reach the caller, and the
	 * count of removed rows is discarded.
	 */
	@Override
	public void deleteSchedule(long schedule_id) {
        _context.getContentResolver().delete(SchedulesColumns.CONTENT_URI,
        		"_id=" + schedule_id, null);
	}

	/**
	 * Returns the first row that matches the id. It returns null when the query yields no cursor,
	 * yields no rows or throws. The finally block closes the cursor on every path, including the
	 * return inside the catch.
	 */
	@Override
	public Schedule getSchedule(long schedule_id) {
		String select = "_id=" + String.valueOf(schedule_id);
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(SchedulesColumns.CONTENT_URI, 
					null, select, null, null);
			
			Schedule schedule = null;
			if ((cursor != null) && cursor.moveToNext()) {
				schedule = createSchedule(cursor);
			}
			return schedule;
		} catch (RuntimeException e) {
	    	Log.w("BookNotesProvider", "Caught unexpected exception.", e);
	    	return null;
	    } finally {
	        if (cursor != null) {
	             cursor.close();
	        }
	    }
	}
	
	/**
	 * Appends to the caller's list instead of replacing it, and returns the id of the last
	 * schedule appended, or -1 if none was appended. The cursor holds the newest max_num rows of
	 * the course in descending _id order, and reading it from the last row backward appends them
	 * in ascending order. For example, with ids 1 to 10 and max_num 3, the cursor is 10, 9, 8, the
	 * list gains 8, 9, 10, and 10 is returned.
	 */
	@Override
	public long getSchedules(ArrayList<Schedule> schedules, 
			long course_id, int max_num) {
		long last_id = -1;
		 
        // Dates 0 and 0 fail the end_date > start_date test in getSchedulesCursor, so no date
        // filter applies here.
        final Cursor cursor = getSchedulesCursor(max_num, 
        		true, course_id, 0, 0);
        if (cursor != null) {
            try {
                if (cursor.moveToLast()) {
                 	do {
		                Schedule schedule = createSchedule(cursor);
		                // Rows whose id reads as negative are skipped, so the list and last_id
		                // refer only to rows with a stored id.
		                if ((schedule != null) && (schedule.getId() >= 0)) {
                         	schedules.add(schedule);
                             last_id = schedule.getId();
                        }
                     } while (cursor.moveToPrevious());
                }
            } catch (RuntimeException e) {
            	Log.w("BookNotesProvider", 
            			"Caught unexpected exeption.", e);
            } finally {
                 cursor.close();
            }
        } else {
        	 Log.w("BookNotesProvider", 
        			 "Can not get a schedule's cursor.");
        }
        return last_id;
	}
	
	/**
	 * Same contract as getSchedules, but limited to schedules whose start date lies between
	 * start_date and end_date, with both ends included. If end_date is not greater than
	 * start_date, the range is ignored and every schedule of the course qualifies. For example,
	 * 500 and 500 apply no date filter.
	 */
	@Override
	public long getSchedulesWithDate(ArrayList<Schedule> schedules, long course_id,
			long start_date, long end_date, int max_num) {
		long last_id = -1;
		 
        final Cursor cursor = getSchedulesCursor(max_num, true, 
        		course_id, start_date, end_date);
        if (cursor != null) {
            try {
                if (cursor.moveToLast()) {
                 	do {
		                Schedule schedule = createSchedule(cursor);
		                if ((schedule != null) && (schedule.getId() >= 0)) {
                         	schedules.add(schedule);
                             last_id = schedule.getId();
                        }
                     } while (cursor.moveToPrevious());
                }
            } catch (RuntimeException e) {
            	Log.w("BookNotesProvider", 
            			"Caught unexpected exeption.", e);
            } finally {
                 cursor.close();
            }
        } else {
        	 Log.w("BookNotesProvider", 
        			 "Can not get a schedule's cursor.");
        }
        return last_id;
	}
	
	/**
	 * Looks up a schedule by its start index, but only within the course given by
	 * MY_SCHEDULES_COURSE_ID, the constant inherited from the implemented interface. No sort order
	 * is passed, so if several rows share the start index, the provider's row order decides which
	 * one is returned. The method returns null when nothing matches or the query throws.
	 */
	@Override
	public Schedule findSchedule(long start_idx) {
		String select = "course_id=" + String.valueOf(MY_SCHEDULES_COURSE_ID) 
				+ " AND start_idx=" 
				+ String.valueOf(start_idx);
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(SchedulesColumns.CONTENT_URI, 
					null, select, null, null);
			
			Schedule schedule = null;
			if ((cursor != null) && cursor.moveToNext()) {
				schedule = createSchedule(cursor);
			}
			return schedule;
		} catch (RuntimeException e) {
	    	Log.w("BookNotesProvider", "Caught unexpected exception.", e);
	    	return null;
	    } finally {
	        if (cursor != null) {
	             cursor.close();
	        }
	    }
	}
	
	/**
     * Gets the schedules cursor of a course with limit number.
     * 
     * @param max_schedule_num if not positive, gets all.
     * @param descending condition which is descending or reverse.
     * @param course_id the course the schedules belong to.
     * @param start_date lower bound of the schedule's start date, used only if end_date is greater.
     * @param end_date upper bound of the schedule's start date.
     * @return cursor
     */
	private Cursor getSchedulesCursor(int max_schedule_num, 
			boolean descending, long course_id, long start_date, long end_date) {
		String select = "course_id=" 
				+ String.valueOf(course_id);
        String sort_order = "_id"
		        + (descending ? " DESC" : " ASC");
        // For example, course 5 with dates 100 and 200 gives "course_id=5 AND start_date>=100 AND
        // start_date<=200". The filter tests only start_date, never end_date.
        if(end_date > start_date) {
        	select = select + " AND "
        			+ "start_date>=" + String.valueOf(start_date)
        			+ " AND "
        			+ "start_date<=" + String.valueOf(end_date);
        }
        // The limit travels inside the sort-order argument, because this query call has no
        // separate limit parameter. Descending with 20 gives "_id DESC LIMIT 20".
        if (max_schedule_num > 0) {
        	sort_order = sort_order + " LIMIT " + Integer.toString(max_schedule_num);
        }

		// The caller owns the returned cursor, must close it, and has to handle a null result.
		return _context.getContentResolver().query(SchedulesColumns.CONTENT_URI, 
				null, select, null, sort_order);
	}
	
	/**
	 * Maps the cursor's current row to a new Schedule, so the caller must position the cursor
	 * first. getColumnIndexOrThrow throws IllegalArgumentException, a RuntimeException, when the
	 * result lacks a column, and the callers' catch blocks absorb it. A NULL column leaves that
	 * field as the Schedule constructor set it.
	 */
	private static Schedule createSchedule(Cursor cursor) {
		// Gets the column index with the column name.
		int idx_id = cursor.getColumnIndexOrThrow(SchedulesColumns._ID);
		int idx_created_date = cursor.getColumnIndexOrThrow(SchedulesColumns.CREATED_DATE);
		int idx_modified_date = cursor.getColumnIndexOrThrow(SchedulesColumns.MODIFIED_DATE);
		int idx_course_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.COURSE_ID);
		int idx_name = cursor.getColumnIndexOrThrow(SchedulesColumns.NAME);
		int idx_book_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.BOOK_IDX);
		int idx_is_range = cursor.getColumnIndexOrThrow(SchedulesColumns.IS_RANGE);
		int idx_with_date_range = cursor.getColumnIndexOrThrow(SchedulesColumns.WITH_DATE_RANGE);
		int idx_with_audio_range = cursor.getColumnIndexOrThrow(SchedulesColumns.WITH_AUDIO_RANGE);
		int idx_start_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.START_IDX);
		int idx_start_word_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.START_WORD_IDX);
		int idx_end_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.END_IDX);
		int idx_end_word_idx = cursor.getColumnIndexOrThrow(SchedulesColumns.END_WORD_IDX);
		int idx_start_date = cursor.getColumnIndexOrThrow(SchedulesColumns.START_DATE);
		int idx_end_date = cursor.getColumnIndexOrThrow(SchedulesColumns.END_DATE);
		int idx_start_audio_file = cursor.getColumnIndexOrThrow(SchedulesColumns.START_AUDIO_FILE);
		int idx_start_audio_sec = cursor.getColumnIndexOrThrow(SchedulesColumns.START_AUDIO_SEC);
		int idx_end_audio_file = cursor.getColumnIndexOrThrow(SchedulesColumns.END_AUDIO_FILE);
		int idx_end_audio_sec = cursor.getColumnIndexOrThrow(SchedulesColumns.END_AUDIO_SEC);
		int idx_read_num = cursor.getColumnIndexOrThrow(SchedulesColumns.READ_NUM);
		int idx_desc = cursor.getColumnIndexOrThrow(SchedulesColumns.DESCRIPTION);
		int idx_note = cursor.getColumnIndexOrThrow(SchedulesColumns.NOTE);

		Schedule schedule = new Schedule();
		if (!cursor.isNull(idx_id)) {
			schedule.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_created_date)) {
			schedule.setCreatedDate(cursor.getLong(idx_created_date));
		}
		if (!cursor.isNull(idx_modified_date)) {
			schedule.setModifiedDate(cursor.getLong(idx_modified_date));
		}
		if (!cursor.isNull(idx_course_idx)) {
			schedule.setCourseId(cursor.getLong(idx_course_idx));
		}
		if (!cursor.isNull(idx_name)) {
			schedule.setName(cursor.getString(idx_name));
		}
		if (!cursor.isNull(idx_book_idx)) {
			schedule.setBookIdx(cursor.getInt(idx_book_idx));
		}
		if (!cursor.isNull(idx_is_range)) {
			// isRange, withDateRange and withAudioRange act here as setters that take the stored
			// int, the overloads of the getters used when writing.
			schedule.isRange(cursor.getInt(idx_is_range));
		}
		if (!cursor.isNull(idx_with_date_range)) {
			schedule.withDateRange(cursor.getInt(idx_with_date_range));
		}
		if (!cursor.isNull(idx_with_audio_range)) {
			schedule.withAudioRange(cursor.getInt(idx_with_audio_range));
		}
		if (!cursor.isNull(idx_start_idx)) {
			schedule.setStartIdx(cursor.getLong(idx_start_idx));
		}
		if (!cursor.isNull(idx_start_word_idx)) {
			schedule.setStartWordIdx(cursor.getInt(idx_start_word_idx));
		}
		if (!cursor.isNull(idx_end_idx)) {
			schedule.setEndIdx(cursor.getLong(idx_end_idx));
		}
		if (!cursor.isNull(idx_end_word_idx)) {
			schedule.setEndWordIdx(cursor.getInt(idx_end_word_idx));
		}
		if (!cursor.isNull(idx_start_date)) {
			schedule.setStartDate(cursor.getLong(idx_start_date));
		}
		if (!cursor.isNull(idx_end_date)) {
			schedule.setEndDate(cursor.getLong(idx_end_date));
		}
		if (!cursor.isNull(idx_start_audio_file)) {
			schedule.setStartAudioFile(cursor.getString(idx_start_audio_file));
		}
		if (!cursor.isNull(idx_start_audio_sec)) {
			schedule.setStartAudioSec(cursor.getInt(idx_start_audio_sec));
		}
		if (!cursor.isNull(idx_end_audio_file)) {
			schedule.setEndAudioFile(cursor.getString(idx_end_audio_file));
		}
		if (!cursor.isNull(idx_end_audio_sec)) {
			schedule.setEndAudioSec(cursor.getInt(idx_end_audio_sec));
		}
		if (!cursor.isNull(idx_read_num)) {
			schedule.setReadNum(cursor.getInt(idx_read_num));
		}
		if (!cursor.isNull(idx_desc)) {
			schedule.setDescription(cursor.getString(idx_desc));
		}
		if (!cursor.isNull(idx_note)) {
			schedule.setNote(cursor.getString(idx_note));
		}

		return schedule;
	}
	
	/**
	 * Same contract as insertSchedule: both dates of the caller's Course are set to one timestamp
	 * before the insert, and the method returns the new row's URI or null on an exception.
	 */
	@Override
	public Uri insertCourse(Course course) {
		  		
		// 设置当前时间为新记录的创建与修改时间。
		// Gets the current system time in milliseconds 
		Time now = new Time();
        now.setToNow();
        // get time value in milliseconds.
        long timestamp = now.toMillis(false);
        course.setCreatedDate(timestamp);
        course.setModifiedDate(timestamp);
        
        Uri url = null;
		try {
			url = _context.getContentResolver().insert(
	                CoursesColumns.CONTENT_URI, createContentValues(course));
		} catch (RuntimeException e) {
			Log.e("BookNotesProvider", "Caught unexpected exception.", e);
		}
		return url;
	}

	/**
	 * Same contract as updateSchedule: it returns true only when exactly one row with the course's
	 * id changed, and the new modified date stays on the object either way.
	 */
	@Override
	public boolean updateCourse(Course course) {	
		
		// 设置当前时间为修改时间。
		Time now = new Time();
        now.setToNow();
        long timestamp = now.toMillis(false);
        course.setModifiedDate(timestamp);
        
        boolean result = true;
		try {
			int rows = _context.getContentResolver().update(
	                CoursesColumns.CONTENT_URI, createContentValues(course),
	                CoursesColumns._ID + "=" + course.getId(), null);
			if(rows != 1)
				result = false;
		} catch (RuntimeException e) {
			Log.e("BookNotesProvider", "Caught unexpected exception.", e);
			result = false;
		}
		return result;
	}

	/**
	 * Like deleteSchedule, this has no error handling and returns no result. Schedules that point
	 * at this course through course_id are not touched.
	 */
	@Override
	public void deleteCourse(long course_id) {
		  		 
        _context.getContentResolver().delete(CoursesColumns.CONTENT_URI,
        		CoursesColumns._ID + "=" + course_id, null);
	}

	/**
	 * Same pattern as getSchedule: it returns the first matching row or null, and the cursor is
	 * closed on every path.
	 */
	@Override
	public Course getCourse(long course_id) {
		  		 
		String select = CoursesColumns._ID + "=" + String.valueOf(course_id);
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(CoursesColumns.CONTENT_URI, 
					null, select, null, null);
			
			Course course = null;
			if ((cursor != null) && cursor.moveToNext()) {
				course = createCourse(cursor);
			}
			return course;
		} catch (RuntimeException e) {
	    	Log.w("BookNotesProvider", "Caught unexpected exception.", e);
	    	return null;
	    } finally {
	        if (cursor != null) {
	             cursor.close();
	        }
	    }
	}
	
	/**
	 * Collects every course with the given worldwide id, reading the cursor from the last row to
	 * the first. No sort order is passed, so the list is the reverse of the provider's order. The
	 * list returned is never null; an empty one means no match or a caught failure.
	 */
	@Override
	public ArrayList<Course> findCourses(int course_wid) {
		
		ArrayList<Course> courses = new ArrayList<Course>();
		String select = CoursesColumns.WORLDWIDE_ID + "=" 
				+ String.valueOf(course_wid);
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(CoursesColumns.CONTENT_URI, 
					null, select, null, null);
			
			if (cursor != null) {
		        try {
		            if (cursor.moveToLast()) {
		             	do {
			                courses.add(createCourse(cursor));
			                
		                 } while (cursor.moveToPrevious());
		            }
		        } catch (RuntimeException e) {
		        	Log.w("BookNotesProvider", 
		        			"Caught unexpected exeption.", e);
		        } finally {
		             cursor.close();
		        }
			}
		} catch (RuntimeException e) {
	    	Log.w("BookNotesProvider", "Caught unexpected exception.", e);
	    } finally {
	        if (cursor != null) {
	             cursor.close();
	        }
	    }
		return courses;
	}

	/**
	 * Finds the course with the given worldwide id whose date range contains course_date, with
	 * both bounds included. With a start of 100 and an end of 200, a date of 200 matches and 201
	 * does not. Sorting by _id descending makes the match with the highest _id win when ranges
	 * overlap.
	 */
	@Override
	public Course findCourse(int course_wid, long course_date) {
		String select = CoursesColumns.WORLDWIDE_ID + "=" 
				+ String.valueOf(course_wid);
		select = select + " AND " 
				+ CoursesColumns.START_DATE + "<=" + String.valueOf(course_date) + " AND "
				+ CoursesColumns.END_DATE + ">=" + String.valueOf(course_date);
		String sort_order = CoursesColumns.DEFAULT_SORT_ORDER + " DESC";
				
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(CoursesColumns.CONTENT_URI, 
					null, select, null, sort_order);
			
			Course course = null;
			if ((cursor != null) && cursor.moveToNext()) {
				course = createCourse(cursor);
			}
			return course;
		} catch (RuntimeException e) {
	    	Log.w("BookNotesProvider", "Caught unexpected exception.", e);
	    	return null;
	    } finally {
	        if (cursor != null) {
	             cursor.close();
	        }
	    }
	}
	
	/**
	 * Same contract as getSchedules, but over all courses with no filter. It appends the newest
	 * max_num courses by _id, oldest first, and returns the last appended id or -1. A max_num of 0
	 * or less reads every course.
	 */
	@Override
	public long getCourses(ArrayList<Course> courses, int max_num) {
		long last_id = -1;
		 
        final Cursor cursor = getCoursesCursor(max_num, true);
        if (cursor != null) {
            try {
                if (cursor.moveToLast()) {
                 	do {
		                Course course = createCourse(cursor);
		                if ((course != null) && (course.getId() >= 0)) {
                         	courses.add(course);
                             last_id = course.getId();
                        }
                     } while (cursor.moveToPrevious());
                }
            } catch (RuntimeException e) {
            	Log.w("BookNotesProvider", 
            			"Caught unexpected exeption.", e);
            } finally {
                 cursor.close();
            }
        } else {
        	 Log.w("BookNotesProvider", 
        			 "Can not get a course's cursor.");
        }
        return last_id;
	}
	
	/**
     * Gets the courses cursor with limit number.
     * 
     * @param max_course_num if not positive, gets all.
     * @param descending condition which is descending or reverse.
     * @return cursor
     */
	private Cursor getCoursesCursor(int max_course_num, boolean descending) {
        // No selection is passed, so every course is a candidate. The limit rides on the sort
        // string as in getSchedulesCursor, for example "_id ASC LIMIT 5".
        String sort_order = CoursesColumns.DEFAULT_SORT_ORDER
		        + (descending ? " DESC" : " ASC");
        if (max_course_num > 0) {
        	sort_order = sort_order + " LIMIT " + Integer.toString(max_course_num);
        }
		return _context.getContentResolver().query(CoursesColumns.CONTENT_URI, 
				null, null, null, sort_order);
	}
	
	/**
	 * Course counterpart of createSchedule with the same rules. The cursor must already be on a
	 * row, a missing column throws, and NULL columns leave the constructor's values.
	 */
	private static Course createCourse(Cursor cursor) {

		// Gets the column index with the column name.
		int idx_id = cursor.getColumnIndexOrThrow(CoursesColumns._ID);
		int idx_created_date = cursor.getColumnIndexOrThrow(CoursesColumns.CREATED_DATE);
		int idx_modified_date = cursor.getColumnIndexOrThrow(CoursesColumns.MODIFIED_DATE);
		int idx_worldwide_idx = cursor.getColumnIndexOrThrow(CoursesColumns.WORLDWIDE_ID);
		int idx_name_tw = cursor.getColumnIndexOrThrow(CoursesColumns.NAME_TW);
		int idx_name_cn = cursor.getColumnIndexOrThrow(CoursesColumns.NAME_CN);
		int idx_book_idx = cursor.getColumnIndexOrThrow(CoursesColumns.BOOK_IDX);
		int idx_with_date_range = cursor.getColumnIndexOrThrow(CoursesColumns.WITH_DATE_RANGE);
		int idx_start_date = cursor.getColumnIndexOrThrow(CoursesColumns.START_DATE);
		int idx_end_date = cursor.getColumnIndexOrThrow(CoursesColumns.END_DATE);
		int idx_desc_tw = cursor.getColumnIndexOrThrow(CoursesColumns.DESCRIPTION_TW);
		int idx_desc_cn = cursor.getColumnIndexOrThrow(CoursesColumns.DESCRIPTION_CN);

		Course course = new Course();
		if (!cursor.isNull(idx_id)) {
			course.setId(cursor.getLong(idx_id));
		}
		if (!cursor.isNull(idx_created_date)) {
			course.setCreatedDate(cursor.getLong(idx_created_date));
		}
		if (!cursor.isNull(idx_modified_date)) {
			course.setModifiedDate(cursor.getLong(idx_modified_date));
		}
		if (!cursor.isNull(idx_worldwide_idx)) {
			course.setWorldwideId(cursor.getInt(idx_worldwide_idx));
		}
		if (!cursor.isNull(idx_name_tw)) {
			course.setNameTW(cursor.getString(idx_name_tw));
		}
		if (!cursor.isNull(idx_name_cn)) {
			course.setNameCN(cursor.getString(idx_name_cn));
		}
		if (!cursor.isNull(idx_book_idx)) {
			course.setBookIdx(cursor.getInt(idx_book_idx));
		}
		if (!cursor.isNull(idx_with_date_range)) {
			// withDateRange acts here as a setter taking the stored int, mirroring the getter used
			// in createContentValues.
			course.withDateRange(cursor.getInt(idx_with_date_range));
		}
		if (!cursor.isNull(idx_start_date)) {
			course.setStartDate(cursor.getLong(idx_start_date));
		}
		if (!cursor.isNull(idx_end_date)) {
			course.setEndDate(cursor.getLong(idx_end_date));
		}
		if (!cursor.isNull(idx_desc_tw)) {
			course.setDescriptionTW(cursor.getString(idx_desc_tw));
		}
		if (!cursor.isNull(idx_desc_cn)) {
			course.setDescriptionCN(cursor.getString(idx_desc_cn));
		}
		
		return course;
	}
	
}
