/*
 * Covers course syncing, the course screen, the bookmarks screen and the parsing and due rules
 * behind them. Courses.serve is given month offsets from the current month, and
 * AppHost.startOnline brings the app up connected so its sync can run. waitFor alternates real
 * sleeps with main-looper time so background fetches and their callbacks can finish. Results are
 * read back from the provider through courses() and findCourse, and from the course time stamp
 * that BookUtils keeps.
 */
package com.solnofen.GuangLun;

import static com.solnofen.GuangLun.GuangLunWndTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.fragments.BookFrg;
import com.solnofen.GuangLun.fragments.CourseSchedulesFrg;
import com.solnofen.GuangLun.fragments.SBookFrg;
import com.solnofen.GuangLun.tasks.CourseGetTask;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.utils.CourseReader;
import com.solnofen.GuangLun.widget.BookView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Courses from the server stand-in, the course screen and the bookmarks screen. */
@RunWith(AppTestRunner.class)
public class CourseTest {

	/**
	 * Set by the screen tests; the rule tests at the end work on the application alone.
	 */
	private GuangLunWnd wnd;

	/** Lets the app's background fetch run until the condition holds. */
	private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms real sleep plus 50 ms looper time, about five seconds; the
		// final check lets a late success count, and false means the condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return done.getAsBoolean();
	}

	private static BookUtils books() {
		return ((GunagLunApp) RuntimeEnvironment.getApplication()).getBookUtils();
	}

	private static ArrayList<Course> courses() {
		// Courses found for id 1, the same id the time stamp calls use.
		return BookNotesProviderUtils.Factory.get(RuntimeEnvironment.getApplication()).findCourses(1);
	}

	private static long middle(int offset) {
		// Day 15 of the month offset months from now, used to find the course that covers that
		// month.
		Calendar c = Courses.month(offset);
		c.set(Calendar.DAY_OF_MONTH, 15);
		return c.getTimeInMillis();
	}

	@Test
	public void syncOnResumeFetchesTheMonthsFromNowWhenDue() throws Exception {
		// Last month, this month and next month are served; the sync fetches from this month on,
		// so two courses arrive and last month's is absent.
		Courses.serve(-1, 0, 1);
		wnd = AppHost.startOnline().get();
		assertTrue(waitFor(() -> books().getCourseUpdateTimeStamp(1) != 0));
		ArrayList<Course> got = courses();
		assertEquals(2, got.size());
		BookNotesProviderUtils notes = BookNotesProviderUtils.Factory.get(wnd);
		assertNotNull(notes.findCourse(1, middle(0)));
		assertNotNull(notes.findCourse(1, middle(1)));
		assertNull(notes.findCourse(1, middle(-1)));
	}

	@Test
	public void noSyncWhenNotDue() throws Exception {
		Courses.serve(0);
		// A time stamp of now makes the sync not due, so the full wait brings no courses.
		books().setCourseUpdateTimeStamp(1, System.currentTimeMillis());
		wnd = AppHost.startOnline().get();
		// A condition that never holds turns waitFor into a fixed wait of all 100 rounds.
		waitFor(() -> false);
		assertTrue(courses().isEmpty());
	}

	@Test
	public void courseScreenBrowsesFetchesAndOpensSchedules() throws Exception {
		Courses.serve(-1, 0, 1);
		wnd = AppHost.startOnline().get();
		assertTrue(waitFor(() -> books().getCourseUpdateTimeStamp(1) != 0));
		// Opens the course screen on the current month.
		wnd.menuClick2Course(1);
		View screen = shown(wnd).getView();
		TextView month = screen.findViewById(R.id.cur_month_txt);
		ListView list = screen.findViewById(R.id.schedule_list);
		Calendar now = Courses.month(0);
		assertEquals(String.format("%d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1),
				month.getText().toString());
		TextView name = screen.findViewById(R.id.course_name_txt);
		assertEquals("Course TW " + (now.get(Calendar.MONTH) + 1), name.getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		// Of this month's two schedules, the first should carry the today image through the 15th
		// and the second after it.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 15 ? 0 : 1;
		// populateItems lays out the rows so getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, list.getChildAt(today).findViewById(R.id.today_icon).getVisibility());
		assertEquals(View.INVISIBLE, list.getChildAt(1 - today).findViewById(R.id.today_icon).getVisibility());

		// The month before was not fetched by the sync: it is fetched now.
		screen.findViewById(R.id.prev_month_icon).performClick();
		// Three courses in the provider mean last month's was fetched and stored beside the two
		// from the sync.
		assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
				&& courses().size() == 3));
		assertEquals("Course TW " + (Courses.month(-1).get(Calendar.MONTH) + 1), name.getText().toString());
		// Three steps forward from last month reach two months ahead, which is not served, so the
		// screen shows its no-schedules text.
		screen.findViewById(R.id.next_month_icon).performClick();
		screen.findViewById(R.id.next_month_icon).performClick();
		screen.findViewById(R.id.next_month_icon).performClick();
		assertTrue(waitFor(() -> screen.findViewById(R.id.no_schedules_txt).getVisibility() == View.VISIBLE));

		// One step back is next month; its second schedule opens the second book at segment 1,
		// page 1, with the range selected and its audio playing.
		screen.findViewById(R.id.prev_month_icon).performClick();
		shadowOf(list).performItemClick(1);
		SBookFrg sec = (SBookFrg) shown(wnd);
		BookView sv = Touch.bookView(sec);
		assertEquals(1, sv.getSegmentIdx());
		assertEquals(1, sv.getPageIdx());
		assertTrue(sv.inSelected()._selected);
		// Two seconds later the hand-refreshed bar shows 003B at a second from 10 to 19.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		wnd.ui_updateMPBar.run();
		assertTrue(((TextView) wnd.findViewById(R.id.cur_status_txt)).getText().toString().startsWith("003B 00:00:1"));
		wnd.findViewById(R.id.stop_btn).performClick();
	}

	@Test
	public void leavingTheCourseScreenWhileItFetchesKeepsTheApp() throws Exception {
		Courses.serve(-1, 0);
		ActivityController<GuangLunWnd> app = AppHost.startOnline();
		wnd = app.get();
		assertTrue(waitFor(() -> books().getCourseUpdateTimeStamp(1) != 0));
		wnd.menuClick2Course(1);
		ArrayList<Runnable> fetches = new ArrayList<>();
		// Fetches are queued instead of run, so the fetch of last month can be finished after the
		// activity is gone.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		shown(wnd).getView().findViewById(R.id.prev_month_icon).performClick();
		app.pause().stop().destroy();
		// The fetch of the month before finishes after the app has been left.
		fetches.forEach(Runnable::run);
		ShadowLooper.idleMainLooper();
		// The sync stored this month's course, and the late fetch still adds last month's, two in
		// all.
		assertEquals(2, courses().size());
	}

	@Test
	public void bookmarksScreenListsOpensRenamesAndDeletes() {
		wnd = AppHost.start().get();
		BookNotesProviderUtils notes = BookNotesProviderUtils.Factory.get(wnd);
		// Two bookmarks, mark 1 and mark 2, are inserted straight through the provider.
		for (int i = 1; i <= 2; i++) {
			Schedule s = new Schedule();
			s.setName("mark " + i);
			s.setStartIdx(i, 1, 0);
			s.setEndIdx(i, 1, 0);
			notes.insertSchedule(s);
		}
		// Action code 1 opens the bookmarks screen; each row starts collapsed, and its toggle
		// button expands it.
		wnd.menuClick2Action(1);
		ListView list = shown(wnd).getView().findViewById(R.id.schedule_list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.expandable).getVisibility());
		row.findViewById(R.id.expandable_toggle_button).performClick();
		shadowOf(list).populateItems();
		row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());

		row.findViewById(R.id.rename_btn).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.schedule_name_edit)).setText("");
		dlg.findViewById(R.id.ok_btn).performClick();
		// A blank name is refused: the dialog closes and the name stays.
		assertFalse(dlg.isShowing());
		shadowOf(list).populateItems();
		// The toggle button's text is the bookmark's name.
		String kept = ((TextView) list.getChildAt(0).findViewById(R.id.expandable_toggle_button)).getText().toString();
		assertTrue(kept.startsWith("mark "));
		list.getChildAt(0).findViewById(R.id.rename_btn).performClick();
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.schedule_name_edit)).setText("renamed");
		dlg.findViewById(R.id.ok_btn).performClick();
		shadowOf(list).populateItems();
		String first = ((TextView) list.getChildAt(0).findViewById(R.id.expandable_toggle_button)).getText().toString();
		assertEquals("renamed", first);

		list.getChildAt(1).findViewById(R.id.expandable_toggle_button).performClick();
		shadowOf(list).populateItems();
		// Deleting the second row, mark 2, leaves one bookmark.
		list.getChildAt(1).findViewById(R.id.delete_btn).performClick();
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());

		// Between the two home calls the drawer's rows are read: they list the renamed bookmark
		// and no longer list mark 2.
		GuangLunWndTest.home(wnd);
		ListView drawer = (ListView) GuangLunWndTest.drawer(wnd).getView();
		ArrayList<Object> entries = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			entries.add(drawer.getAdapter().getItem(i));
		}
		assertTrue(entries.contains("renamed"));
		assertFalse(entries.contains("mark 2"));
		GuangLunWndTest.home(wnd);

		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.expandable_toggle_button).performClick();
		shadowOf(list).populateItems();
		// The move-to button opens the main book at the bookmark's place, segment 1, page 1.
		list.getChildAt(0).findViewById(R.id.moveto_btn).performClick();
		BookFrg book = (BookFrg) shown(wnd);
		assertEquals(1, book.getCurSegmentIdx());
		assertEquals(1, book.getCurPageIdx());
	}

	@Test
	public void courseReaderRules() {
		// The reader keeps the parsed course in _course and appends each parsed schedule to
		// _schedules.
		CourseReader reader = new CourseReader(RuntimeEnvironment.getApplication());
		// A six-field course line parses; its range includes the end month's last day but not the
		// next month's first day.
		assertTrue(reader.parseCourse("1,TW,CN,2027/01,2027/02,desc"));
		assertEquals(1, reader._course.getWorldwideId());
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2027, Calendar.FEBRUARY, 28);
		assertTrue(reader._course.inRange(c.getTimeInMillis()));
		c.set(2027, Calendar.MARCH, 1);
		assertFalse(reader._course.inRange(c.getTimeInMillis()));
		// A full schedule line gives a name of its two days padded to two digits, audio seconds
		// from m:ss (0:50 is 50, 1:10 is 70) and start and end indexes from the trailing numbers;
		// a line with too few fields fails either parse and adds nothing, as the size of 1 shows.
		assertTrue(reader.parseSchedule("2027/1/1,2027/1/10,003B,0:50,004A,1:10,,3,1,4,3,2,5"));
		Schedule s = reader._schedules.get(0);
		assertEquals("2027/01/01 - 2027/01/10", s.getName());
		assertEquals(50, s.getStartAudioSec());
		assertEquals(70, s.getEndAudioSec());
		assertEquals(Schedule.toIdx(2, 0, 3), s.getStartIdx());
		assertEquals(Schedule.toIdx(2, 1, 4), s.getEndIdx());
		assertFalse(reader.parseSchedule("2027/1/1,2027/1/10,003B,0:50"));
		assertFalse(reader.parseCourse("1,TW,CN"));
		assertEquals(1, reader._schedules.size());
	}

	@Test
	public void courseSyncIsDueOnANewMonthOrAfterThreeDays() {
		BookUtils b = books();
		// One day in milliseconds, 24 × 3600 × 1000 = 86,400,000; the long literal keeps the
		// products in long.
		long day = 24L * 3600 * 1000;
		b.setCourseUpdateTimeStamp(1, System.currentTimeMillis());
		assertFalse(b.updateCourseW001());
		Calendar c = Calendar.getInstance();
		// Four days back stays in the same month only after the 4th, so only then is the three-day
		// rule checked on its own; a stamp one month back is due under the month rule on any day.
		if (c.get(Calendar.DAY_OF_MONTH) > 4) {
			b.setCourseUpdateTimeStamp(1, System.currentTimeMillis() - 4 * day);
			assertTrue(b.updateCourseW001());
		}
		c.add(Calendar.MONTH, -1);
		b.setCourseUpdateTimeStamp(1, c.getTimeInMillis());
		assertTrue(b.updateCourseW001());
	}

	@Test
	public void courseFetchWalksFromTheStartMonthToTheServersLast() throws Exception {
		Courses.serve(0, 1, 2);
		final int[] fetched = { -1 };
		// Records the length reported; -1 means the callback has not run.
		CourseGetTask.Event evt = (ok, year, month, length) -> fetched[0] = length;
		// The task walks from its start month up to the last month served; with three months
		// served it reports a length of 3 and stores three courses.
		new CourseGetTask(RuntimeEnvironment.getApplication(), books(), evt, 0, 0).execute();
		assertTrue(waitFor(() -> fetched[0] >= 0));
		assertEquals(3, fetched[0]);
		assertEquals(3, courses().size());
	}
}
