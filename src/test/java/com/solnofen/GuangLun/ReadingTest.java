/*
 * Exercises the book view as a reader would. Each test starts the app with AppHost and then drives
 * the shown fragment's BookView through Touch gestures or the window's do* navigation methods.
 * Positions are checked through the view's BookScreenManager, whose blocks give each line's and
 * word's rectangle on screen, so taps aim at drawn positions rather than fixed coordinates.
 * Private view fields such as _show_toolbar, _distance_x and _distance_y are read by reflection,
 * so renaming them breaks these tests. Expected segment, page and line numbers come from the
 * sample books that LMBookTest describes.
 */
package com.solnofen.GuangLun;

import static com.solnofen.GuangLun.GuangLunWndTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Point;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.fragments.BookFrg;
import com.solnofen.GuangLun.fragments.SBookFrg;
import com.solnofen.GuangLun.widget.BookView;
import com.solnofen.GuangLun.widget.utils.BookBlock;
import com.solnofen.GuangLun.widget.utils.BookScreenManager;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMPage;
import com.solnofen.lamrimLib.LMWord;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Reading the books as a user does, from the app's start. */
@RunWith(AppTestRunner.class)
public class ReadingTest {

	/**
	 * Set at the start of each test; main and open read the fragment shown in this window.
	 */
	private GuangLunWnd wnd;

	private BookView main() {
		// The view is taken from whatever fragment is in the book slot now, so callers fetch it
		// again after navigation that may replace the fragment.
		return Touch.bookView(shown(wnd));
	}

	private BookView open(int seg, int page) {
		// doBookView jumps the main book to this segment and page; the view is fetched after the
		// jump, since the jump may put in a new fragment.
		wnd.doBookView(seg, page);
		return main();
	}

	/** Taps a page toolbar button: 1 next, 2 previous, 3 page select. */
	private void toolbar(BookView v, int button) {
		BookScreenManager sm = Touch.screen(v);
		int bar = sm.getToolbarSize();
		// The buttons sit along the bottom edge, each aimed at the centre of a toolbar-sized
		// square: next at the left end, previous at the right end, page select in the middle.
		float y = v.getHeight() - bar / 2f;
		float x = button == 1 ? bar / 2f : button == 2 ? v.getWidth() - bar / 2f : v.getWidth() / 2f;
		// While the toolbar is hidden, the first tap only shows it, so a second tap is needed to
		// press the button.
		if (!(Boolean) ReflectionHelpers.getField(v, "_show_toolbar")) {
			Touch.tap(v, x, y);
		}
		Touch.tap(v, x, y);
	}

	@Test
	public void aPageShowsItsLinesInTheirStyles() {
		wnd = AppHost.start().get();
		BookView v = open(1, 0);
		assertEquals(1, v.getSegmentIdx());
		// Segment 1 has two pages.
		assertEquals(2, v.getPageNum());
		BookScreenManager sm = Touch.screen(v);
		int lines = LMBook.getPage(wnd._open_book.idx, 1, 0).getLineNum();
		// Lines run right to left in portrait, each its own column.
		for (int i = 1; i < lines; i++) {
			assertTrue(sm.getLineBB(i)._nsblk._wnd.right <= sm.getLineBB(i - 1)._nsblk._wnd.left);
		}
	}

	@Test
	public void flingAndToolbarTurnPagesAcrossSegments() {
		wnd = AppHost.start().get();
		BookView v = open(0, 1);
		int w = v.getWidth(), h = v.getHeight();
		// A left-to-right swipe moves forward: from segment 0's last page it crosses into segment
		// 1, page 0, and the opposite swipe returns to segment 0, page 1.
		Touch.fling(v, w / 4f, h / 2f, w * 3 / 4f, h / 2f);
		assertEquals(1, v.getSegmentIdx());
		assertEquals(0, v.getPageIdx());
		Touch.fling(v, w * 3 / 4f, h / 2f, w / 4f, h / 2f);
		assertEquals(0, v.getSegmentIdx());
		assertEquals(1, v.getPageIdx());
		// The toolbar's next and previous buttons cross the same segment boundary.
		toolbar(v, 1);
		assertEquals(1, v.getSegmentIdx());
		toolbar(v, 2);
		assertEquals(0, v.getSegmentIdx());
		assertEquals(1, v.getPageIdx());

		v = open(0, 0);
		// Previous does nothing on the very first page, and next does nothing on segment 3, page
		// 1, the last page of the last segment.
		toolbar(v, 2);
		assertEquals(0, v.getSegmentIdx());
		assertEquals(0, v.getPageIdx());
		v = open(3, 1);
		toolbar(v, 1);
		assertEquals(3, v.getSegmentIdx());
		assertEquals(1, v.getPageIdx());
	}

	@Test
	public void pageSelectDialogShowsThePickedPage() {
		wnd = AppHost.start().get();
		BookView v = main();
		toolbar(v, 3);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = dlg.findViewById(R.id.page_value);
		// The dialog shows the position as a seekbar percent: page 0 of the two-page index segment
		// reads 50, and cancel leaves the view on page 0.
		assertEquals(50, bar.getProgress());
		dlg.findViewById(R.id.cancel).performClick();
		assertEquals(0, v.getPageIdx());

		toolbar(v, 3);
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.Spinner) dlg.findViewById(R.id.segment_spinner)).setSelection(2);
		// The spinner's new segment takes effect only after the looper runs its selection
		// callback; plus then reaches page 1 of 2, shown as 100, and ok jumps to segment 2, page
		// 1.
		ShadowLooper.idleMainLooper();
		dlg.findViewById(R.id.plus).performClick();
		assertEquals(100, ((SeekBar) dlg.findViewById(R.id.page_value)).getProgress());
		dlg.findViewById(R.id.ok).performClick();
		assertEquals(2, v.getSegmentIdx());
		assertEquals(1, v.getPageIdx());
	}

	@Test
	public void tappingALinkOrAnOutlineItemOpensItsTarget() {
		wnd = AppHost.start().get();
		BookView v = main();
		Point link = Touch.line(v, 3);
		Touch.tap(v, link.x, link.y);
		assertEquals(2, v.getSegmentIdx());
		assertEquals(0, v.getPageIdx());

		v = open(1, 1);
		BookScreenManager sm = Touch.screen(v);
		LMBook book = wnd._open_book;
		// The outline item's own block is found by its _it_addr, so the tap hits that item instead
		// of a guessed point on the line; the item leads to segment 3.
		long item = ((com.solnofen.lamrimLib.LMItem) LMBook.getPage(book.idx, 1, 1).getLine(1)
				.getWords().get(2))._it_addr;
		android.graphics.Rect r = sm.getScreenBlock(sm.findEleBB(item), false)._wnd;
		Touch.tap(v, r.centerX(), r.centerY());
		assertEquals(3, v.getSegmentIdx());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeClosingPunctuationFollowsItsLastCharacter() {
		wnd = AppHost.start().get();
		BookView v = open(1, 0);
		BookScreenManager sm = Touch.screen(v);
		LMWord word = (LMWord) LMBook.getPage(wnd._open_book.idx, 1, 0).getLine(1).getWord();
		assertEquals("學者初入門時，", word.getWords());
		BookBlock bb = sm.findEleBB(word._it_addr);
		// The comma takes no cell: drawWord places it at the cell after the last character.
		int last = sm.getX(bb, 0, bb._word_num - 1, 0, false, false);
		int comma = sm.getX(bb, 1, 0, 0, true, false);
		assertTrue(comma + " > " + last, comma > last);
	}

	@Test
	public void secondBookPlacesEveryCharacterInItsLine() {
		wnd = AppHost.start().get();
		// doSecBookView opens the second book at segment 2, page 0, which puts an SBookFrg in the
		// book slot.
		wnd.doSecBookView(2, 0);
		BookView sv = Touch.bookView((SBookFrg) shown(wnd));
		BookScreenManager sm = Touch.screen(sv);
		LMPage page = LMBook.getPage(wnd._open_sec_book.idx, 2, 0);
		for (int i = 0; i < page.getLineNum(); i++) {
			LMWord word = (LMWord) page.getLine(i).getWord();
			BookBlock bb = sm.findEleBB(word._it_addr);
			android.graphics.Rect r = sm.getScreenBlock(sm.getLineBB(i), false)._wnd;
			// The second book gives punctuation a cell of its own, as every other character.
			for (int j = 0; j < word.getWords().length(); j++) {
				// Character j is placed at row j / _word_num, column j % _word_num of its block:
				// with 10 per row, character 13 is row 1, column 3.
				int x = sm.getX(bb, j / bb._word_num, j % bb._word_num, 0, false, false);
				int y = sm.getY(bb, j / bb._word_num, j % bb._word_num, 0, false, false);
				// The point is checked at y - 1 because Rect.contains treats the bottom edge as
				// outside.
				assertTrue(word.getWords() + " " + j, r.contains(x, y - 1));
			}
		}
	}

	@Test
	public void zoomPanAndTapWhileZoomed() {
		wnd = AppHost.start().get();
		BookView v = main();
		// The index page's five lines leave its left part blank.
		Touch.doubleTap(v, 30, v.getHeight() / 2f);
		// A double tap switches to zoomed (big) mode.
		assertTrue(v.isBigMode());
		// Drag the page right to bring its right half, where the lines are, into view.
		Touch.fling(v, 20, 100, 300, 100);
		BookScreenManager sm = Touch.screen(v);
		// _distance_x and _distance_y hold the pan offset; the rightward drag must leave dx
		// negative.
		int dx = (Integer) ReflectionHelpers.getField(v, "_distance_x");
		int dy = (Integer) ReflectionHelpers.getField(v, "_distance_y");
		assertTrue(dx < 0);
		android.graphics.Rect r = sm.getScreenBlock(sm.getLineBB(3), true)._wnd;
		// The zoomed page is wider than the view by getPageWidth(true) - getWidth(); subtracting
		// that and the pan offset turns the block centre into a view coordinate.
		float x = r.centerX() - (sm.getPageWidth(true) - v.getWidth()) - dx;
		// The tap aims a quarter of the way down the line block, as Touch.line does.
		float y = r.top + r.height() / 4 - dy;
		Touch.tap(v, x, y);
		// The link line is still followed to segment 2 while zoomed.
		assertEquals(2, v.getSegmentIdx());

		// A second double tap leaves zoomed mode, and a pinch spreading by 150 px enters it again.
		Touch.doubleTap(v, 30, v.getHeight() / 2f);
		assertFalse(v.isBigMode());
		Touch.pinch(v, 150);
		assertTrue(v.isBigMode());
	}

	@Test
	public void secondBookReadsAndQuickRefCrossesBetweenTheBooks() {
		wnd = AppHost.start().get();
		BookView v = open(1, 0);
		Point p = Touch.line(v, 2);
		Touch.fling(v, p.x, p.y, p.x, p.y - 150);
		SBookFrg sec = (SBookFrg) shown(wnd);
		BookView sv = Touch.bookView(sec);
		assertEquals(1, sv.getSegmentIdx());
		assertEquals(0, sv.getPageIdx());
		assertEquals(wnd._open_sec_book.name + "-" + wnd._open_sec_book.getSegment(1).getName(),
				wnd.getSupportActionBar().getTitle());
		// A forward swipe in the second book turns to page 1.
		Touch.fling(sv, sv.getWidth() / 4f, sv.getHeight() / 2f, sv.getWidth() * 3 / 4f, sv.getHeight() / 2f);
		assertEquals(1, sv.getPageIdx());

		p = Touch.line(sv, 2);
		// Dragging down in the second book returns to the main book, here at segment 1, page 1.
		Touch.fling(sv, p.x, p.y, p.x, p.y + 150);
		BookView back = main();
		assertEquals(1, back.getSegmentIdx());
		assertEquals(1, back.getPageIdx());
	}

	@Test
	public void longPressOffersAudioParallelPassageAndBookmarks() {
		wnd = AppHost.start().get();
		BookView v = open(1, 0);
		Point p = Touch.line(v, 2);
		// The long press opens a dialog listing the line's audio ranges; here there is one button,
		// for 001A from 0:0:0 to 0:0:40.
		Touch.longPress(v, p.x, p.y);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout audio = dlg.findViewById(R.id.audio_play_list);
		assertEquals(1, audio.getChildCount());
		assertTrue(((Button) audio.getChildAt(0)).getText().toString().contains("001A 0:0:0 - 001A 0:0:40"));
		((EditText) dlg.findViewById(R.id.schedule_name_edit)).setText("here");
		dlg.findViewById(R.id.ok_btn).performClick();
		Schedule made = BookNotesProviderUtils.Factory.get(wnd).findSchedule(Schedule.toIdx(1, 0, 2));
		assertEquals("here", made.getName());
		ListView drawer = (ListView) GuangLunWndTest.drawer(wnd).getView();
		boolean listed = false;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			listed |= "here".equals(drawer.getAdapter().getItem(i));
		}
		assertTrue(listed);

		p = Touch.line(v, 5);
		Touch.longPress(v, p.x, p.y);
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout marks = dlg.findViewById(R.id.schedule_list);
		assertEquals("here", ((Button) marks.getChildAt(0)).getText().toString());
		marks.getChildAt(0).performClick();
		assertEquals("here", BookNotesProviderUtils.Factory.get(wnd)
				.findSchedule(Schedule.toIdx(1, 0, 5)).getName());

		// A third long press offers the parallel-passage list, whose first entry opens the second
		// book on page 0.
		Touch.longPress(v, p.x, p.y);
		dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout go = dlg.findViewById(R.id.book_go_list);
		go.getChildAt(0).performClick();
		assertEquals(0, Touch.bookView((SBookFrg) shown(wnd)).getPageIdx());
	}

	@Test
	public void aBookmarkRangeShowsSelectedOnlyInItsSegment() {
		wnd = AppHost.start().get();
		// The six arguments read as a start and an end segment, page and line; both ends here are
		// in segment 2, so the selection shows there and not in segment 1.
		wnd.doBookSelected(2, 0, 1, 2, 1, 2);
		BookView v = main();
		assertEquals(2, v.getSegmentIdx());
		assertTrue(v.inSelected()._selected);
		v.setSegment(1, 0);
		assertFalse(v.inSelected()._selected);

		// Across segments: the first from its start page on, the last up to its end page.
		wnd.doBookSelected(1, 1, 2, 2, 0, 1);
		assertTrue(v.inSelected()._selected);
		assertEquals(2, v.inSelected()._start_line);
		v.setSegment(1, 0);
		assertFalse(v.inSelected()._selected);
		v.setSegment(2, 1);
		assertFalse(v.inSelected()._selected);
		v.setSegment(2, 0);
		assertTrue(v.inSelected()._selected);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeZoomedPanStaysOnThePage() {
		wnd = AppHost.start().get();
		BookView v = main();
		Touch.doubleTap(v, 30, v.getHeight() / 2f);
		assertTrue(v.isBigMode());
		// Dragging left past the page's right edge springs back to it.
		Touch.fling(v, 400, 100, 20, 100);
		int dx = (Integer) ReflectionHelpers.getField(v, "_distance_x");
		// dx back at 0 means the pan ended where the zoom left it, at the page's right edge.
		assertEquals(0, dx);
	}
}

