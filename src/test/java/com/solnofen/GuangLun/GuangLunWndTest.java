/*
 * Drives the main window through Robolectric, starting a fresh window from AppHost in each test
 * and checking what the book-view slot and the navigation drawer hold after each user step. The
 * static helpers shown, drawer, pick, home and settle are also used by ReadingTest. They reach
 * fragments through the support fragment manager by container id, and they advance the main looper
 * after each action, because fragment transactions and drawer animations only take effect once
 * posted work runs. settle must follow any home press or back press that opens or closes the
 * drawer, since the slide only finishes when frames are drawn while time passes.
 */
package com.solnofen.GuangLun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.fragments.BookFrg;
import com.solnofen.GuangLun.fragments.CourseSchedulesFrg;
import com.solnofen.GuangLun.fragments.HelpFrg;
import com.solnofen.GuangLun.fragments.SBookFrg;
import com.solnofen.GuangLun.fragments.SchedulesMgrFrg;
import com.solnofen.GuangLun.fragments.SettingFrg;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the main window does, from the app's start. */
@RunWith(AppTestRunner.class)
public class GuangLunWndTest {

	/**
	 * Runs a second of queued main-looper work first, so a fragment replaced by the last action
	 * has been committed before the book_view_frg slot is read; fragment commits are posted, so
	 * reading at once could return the previous fragment.
	 */
	static Fragment shown(GuangLunWnd wnd) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return wnd.getSupportFragmentManager().findFragmentById(R.id.book_view_frg);
	}

	/**
	 * The cast fails if anything other than the drawer fragment sits in the navigation_drawer
	 * container.
	 */
	static NavigationDrawerFragment drawer(GuangLunWnd wnd) {
		return (NavigationDrawerFragment) wnd.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);
	}

	/** Taps the drawer entry with this label. */
	static void pick(GuangLunWnd wnd, String label) {
		// The drawer fragment's root view is the list itself; items are matched with label.equals,
		// so only an item equal to the label string is tapped, and the first one wins when labels
		// repeat.
		ListView list = (ListView) drawer(wnd).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(list.getAdapter().getItem(i))) {
				// The idle after the click lets the resulting fragment change run before the
				// caller reads the slot.
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				return;
			}
		}
		// Failing here keeps a renamed or missing entry from passing as a silent no-op.
		throw new AssertionError("no drawer entry " + label);
	}

	static void home(GuangLunWnd wnd) {
		// android.R.id.home is the id the action bar gives its home button, so this acts as a tap
		// on it.
		wnd.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		settle(wnd);
	}

	/** Draws frames while time passes, as a screen does, so the drawer's slide completes. */
	static void settle(GuangLunWnd wnd) {
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// a zero width or height makes createBitmap throw.
		View root = wnd.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888));
		// Twenty rounds of 50 ms give the slide a full second of simulated time, with a draw after
		// each step.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			root.draw(canvas);
		}
	}

	@Test
	public void startsOnTheFirstPageOfTheMainBook() {
		GuangLunWnd wnd = AppHost.start().get();
		BookFrg book = (BookFrg) shown(wnd);
		assertEquals(0, book.getCurSegmentIdx());
		assertEquals(0, book.getCurPageIdx());
		// The title is the open main book's name, and the subtitle is the same version string the
		// about page must contain.
		assertEquals(wnd._open_book.name, wnd.getSupportActionBar().getTitle());
		assertEquals("v4.3.00", wnd.getSupportActionBar().getSubtitle());
	}

	@Test
	public void drawerEntriesOpenWhatTheyName() {
		GuangLunWnd wnd = AppHost.start().get();
		// Book segments are picked by the names the drawer shows for them, and the fixed entries
		// by their string resources.
		pick(wnd, wnd._open_book.getSegment(2).getName());
		assertEquals(2, ((BookFrg) shown(wnd)).getCurSegmentIdx());
		pick(wnd, wnd._open_sec_book.getSegment(1).getName());
		assertTrue(shown(wnd) instanceof SBookFrg);
		pick(wnd, wnd.getString(R.string.drawer_course));
		assertTrue(shown(wnd) instanceof CourseSchedulesFrg);
		pick(wnd, wnd.getString(R.string.bookmark));
		assertTrue(shown(wnd) instanceof SchedulesMgrFrg);
		pick(wnd, wnd.getString(R.string.settings));
		assertTrue(shown(wnd) instanceof SettingFrg);
		pick(wnd, wnd.getString(R.string.help));
		assertTrue(shown(wnd) instanceof HelpFrg);
		// The help page's first child is a text view holding exactly the help_text resource.
		assertEquals(wnd.getString(R.string.help_text),
				((TextView) ((ViewGroup) shown(wnd).getView()).getChildAt(0)).getText().toString());
		pick(wnd, wnd.getString(R.string.about));
		assertTrue(((TextView) shown(wnd).getView()).getText().toString().contains("v4.3.00"));
		// After all these picks the drawer is closed, so picking an entry also closes it.
		assertFalse(drawer(wnd).isDrawerOpen());
	}

	@Test
	public void drawerListsRecentBookmarksAfterRefreshAndOpensThem() {
		GuangLunWnd wnd = AppHost.start().get();
		Schedule s = new Schedule();
		s.setName("mark three");
		s.setStartIdx(3, 1, 2);
		s.setEndIdx(3, 1, 2);
		BookNotesProviderUtils.Factory.get(wnd).insertSchedule(s);
		// The bookmark goes straight into the provider, and the drawer lists it only after
		// menuRefresh rereads the bookmarks.
		wnd.menuRefresh();
		pick(wnd, "mark three");
		BookFrg book = (BookFrg) shown(wnd);
		assertEquals(3, book.getCurSegmentIdx());
		assertEquals(1, book.getCurPageIdx());
	}

	@Test
	public void homeTogglesTheDrawerAndBackClosesItFirst() {
		GuangLunWnd wnd = AppHost.start().get();
		// Each home press is settled, so the first press opens the drawer and the second closes
		// it.
		home(wnd);
		assertTrue(drawer(wnd).isDrawerOpen());
		home(wnd);
		assertFalse(drawer(wnd).isDrawerOpen());
		home(wnd);
		// With the drawer open again, back only closes it: the window keeps running, and no exit
		// dialog is showing.
		wnd.onBackPressed();
		settle(wnd);
		assertFalse(drawer(wnd).isDrawerOpen());
		assertFalse(wnd.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backPopsTheBackStackThenConfirmsExit() {
		GuangLunWnd wnd = AppHost.start().get();
		pick(wnd, wnd.getString(R.string.help));
		// The first back pops the help page and shows the book again; the second has nothing to
		// pop, so it asks for confirmation instead of finishing.
		wnd.onBackPressed();
		assertTrue(shown(wnd) instanceof BookFrg);
		wnd.onBackPressed();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(confirm);
		assertFalse(wnd.isFinishing());
		// Only the positive button finishes the window, once the looper runs the click's work.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(wnd.isFinishing());
	}

	@Test
	public void rotateTogglesAndKeepsTheOrientation() {
		ActivityController<GuangLunWnd> controller = AppHost.start();
		GuangLunWnd wnd = controller.get();
		// Menu item id 2 is the rotate toggle, and the same item object is used for both presses.
		MenuItem rotate = new RoboMenuItem(2);
		wnd.onOptionsItemSelected(rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, wnd.getRequestedOrientation());
		// The next start applies the stored orientation.
		GuangLunWnd again = AppHost.start().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
		// Pressing rotate from landscape gives portrait, so the item toggles between the two
		// orientations.
		again.onOptionsItemSelected(rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aChinaLocaleOpensTheSimplifiedBooks() {
		GuangLunWnd wnd = AppHost.start().get();
		// Under the zh-rCN qualifier the app picks book language 1 and opens the simplified-script
		// books, whose names are checked as literal text.
		assertEquals(1, ((GunagLunApp) wnd.getApplication()).getBookLang());
		assertEquals("次第示范本", wnd.getSupportActionBar().getTitle());
		assertEquals("目录", wnd._open_book.getSegment(0).getName());
		assertEquals("示范讲记", wnd._open_sec_book.name);
	}
}
