/*
 * Exercises bookmark storage through BookNotesProviderUtils against the provider registered in the
 * manifest, using the Robolectric application context. Bookmarks are Schedule rows under
 * MY_SCHEDULES_COURSE_ID, and each spans a single segment, page and line, found again by the index
 * that Schedule.toIdx builds. The second test plants an older version-1 schema to check that
 * opening it rebuilds both tables.
 */
package com.solnofen.GuangLun.contents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.solnofen.GuangLun.AppTestRunner;
import com.solnofen.GuangLun.contents.data.Schedule;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Bookmarks kept through the provider that the manifest registers. */
@RunWith(AppTestRunner.class)
public class BookNotesProviderTest {

	private static Schedule bookmark(String name, int seg, int page, int line) {
		Schedule s = new Schedule();
		s.setName(name);
		s.setCourseId(BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID);
		// Start and end are the same point, so each bookmark covers exactly one line.
		s.setStartIdx(seg, page, line);
		s.setEndIdx(seg, page, line);
		return s;
	}

	@Test
	public void bookmarksAreInsertedFoundListedRenamedAndDeleted() {
		Context context = RuntimeEnvironment.getApplication();
		BookNotesProviderUtils utils = BookNotesProviderUtils.Factory.get(context);

		utils.insertSchedule(bookmark("first", 0, 1, 2));
		utils.insertSchedule(bookmark("second", 1, 0, 3));
		utils.insertSchedule(bookmark("third", 2, 1, 0));

		Schedule found = utils.findSchedule(Schedule.toIdx(1, 0, 3));
		assertEquals("second", found.getName());
		assertNull(utils.findSchedule(Schedule.toIdx(1, 0, 4)));

		// The newest two, by id.
		ArrayList<Schedule> newest = new ArrayList<Schedule>();
		// With a limit of 2 the first insert is left out, and the other two come back oldest
		// first.
		utils.getSchedules(newest, BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID, 2);
		assertEquals(2, newest.size());
		assertEquals("second", newest.get(0).getName());
		assertEquals("third", newest.get(1).getName());

		found.setName("renamed");
		// updateSchedule must report success, and getSchedule reads the row back by id.
		assertTrue(utils.updateSchedule(found));
		assertEquals("renamed", utils.getSchedule(found.getId()).getName());

		utils.deleteSchedule(found.getId());
		assertNull(utils.getSchedule(found.getId()));
		ArrayList<Schedule> left = new ArrayList<Schedule>();
		// A limit of 0 lists every row: two remain after one of the three is deleted.
		utils.getSchedules(left, BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID, 0);
		assertEquals(2, left.size());
	}

	@Test
	public void anUpgradedDatabaseOpensWithBothTablesRebuilt() {
		Context context = RuntimeEnvironment.getApplication();
		// Writes a version-1 bknotes.db with reduced tables, so the provider's first open must
		// upgrade it.
		SQLiteDatabase old = context.openOrCreateDatabase("bknotes.db", 0, null);
		old.execSQL("CREATE TABLE courses (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_tw STRING)");
		old.execSQL("CREATE TABLE schedules (_id INTEGER PRIMARY KEY AUTOINCREMENT, name STRING)");
		old.setVersion(1);
		old.close();

		BookNotesProviderUtils utils = BookNotesProviderUtils.Factory.get(context);
		// The insert uses columns the reduced tables lack, so reading it back shows that the
		// upgrade rebuilt them.
		utils.insertSchedule(bookmark("kept", 0, 1, 2));
		assertEquals("kept", utils.findSchedule(Schedule.toIdx(0, 1, 2)).getName());
	}
}
