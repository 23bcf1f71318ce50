/*
 * Drives the player through the window. Each test starts the app through AppHost, mostly with the
 * sample sound pack, and starts playback by touch, menu or a direct call. play then advances the
 * main looper and runs ui_updateMPBar by hand, so status() can be compared with texts such as 001A
 * 00:00:06, a track name and the time played. The wnd field is shared with the @After hook, which
 * presses stop, drains the looper and lets AppHost.reapService replace a player service that
 * stopped itself.
 */
package com.solnofen.GuangLun;

import static com.solnofen.GuangLun.GuangLunWndTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.data.MapPlayInfo;
import com.solnofen.GuangLun.fragments.BookFrg;
import com.solnofen.GuangLun.fragments.SoundPlayFrg;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.widget.BookView;
import com.solnofen.lamrimLib.LMBook;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Playing the lectures through GuangLunWnd and the real player service. */
@RunWith(AppTestRunner.class)
public class AudioTest {

	/**
	 * Set by each test; stopPlayer skips its cleanup while it is null.
	 */
	private GuangLunWnd wnd;

	@After
	public void stopPlayer() {
		if (wnd != null) {
			wnd.findViewById(R.id.stop_btn).performClick();
			ShadowLooper.idleMainLooper();
			AppHost.reapService();
		}
	}

	/** Lets time pass, then the player bar updates as its timer does. */
	private void play(int seconds) {
		// Time passes only on the looper, and the bar is refreshed once afterwards instead of by
		// its own timer, so status() shows the moment play returns.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		wnd.ui_updateMPBar.run();
	}

	private String status() {
		return ((TextView) wnd.findViewById(R.id.cur_status_txt)).getText().toString();
	}

	private static int icon(View button) {
		// Tells the play and pause images apart by the resource id the shadow recorded when the
		// drawable was created.
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	private Notification notification() {
		NotificationManager nm = wnd.getSystemService(NotificationManager.class);
		// Null when no notification is posted, otherwise the first one posted.
		return shadowOf(nm).getAllNotifications().isEmpty() ? null
				: shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void quickPlayFlingPlaysThePassageWithItsBar() {
		wnd = AppHost.start().get();
		wnd.doBookView(1, 0);
		BookView v = Touch.bookView(shown(wnd));
		Point p = Touch.line(v, 1);
		Touch.fling(v, p.x, p.y, p.x, p.y + 150);
		play(5);
		assertEquals(View.VISIBLE, wnd.findViewById(R.id.mplayer_view).getVisibility());
		// The fling itself lasts a second.
		assertEquals("001A 00:00:06", status());
		assertTrue(((SeekBar) wnd.findViewById(R.id.mplayer_seekbar)).getProgress() > 0);
		assertTrue(v.inSelected()._selected);
		assertEquals("001A", shadowOf(notification()).getContentText());
	}

	@Test
	public void longPressPlayInTheSecondBookPlaysItsPassage() {
		wnd = AppHost.start().get();
		wnd.doSecBookView(1, 0);
		BookView v = Touch.bookView(shown(wnd));
		Point p = Touch.line(v, 1);
		Touch.longPress(v, p.x, p.y);
		// The long press opens a dialog of audio choices; its first entry starts the passage.
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.view.ViewGroup) dlg.findViewById(R.id.audio_play_list)).getChildAt(0).performClick();
		play(4);
		assertEquals("003A 00:00:33", status());
		assertTrue(v.inSelected()._selected);
	}

	@Test
	public void pauseResumeAndStopFromTheBar() {
		wnd = AppHost.start().get();
		// Starts playback directly from LMBook.getMap2A's value for book B001, index 0, with no
		// gesture.
		wnd.doAddMap2A(0, LMBook.getMap2A(BookUtils.B001_ID, 0));
		play(3);
		View button = wnd.findViewById(R.id.play_pause_btn);
		// Pausing after 3 seconds: ten more seconds of looper time leave the status at 00:00:03
		// and show the play image; after resuming, 2 seconds give 00:00:05 and the pause image.
		button.performClick();
		play(10);
		assertEquals("001A 00:00:03", status());
		assertEquals(R.drawable.ic_action_play, icon(button));
		button.performClick();
		play(2);
		assertEquals("001A 00:00:05", status());
		assertEquals(R.drawable.ic_action_pause, icon(button));
		wnd.findViewById(R.id.stop_btn).performClick();
		ShadowLooper.idleMainLooper();
		// Once stopped, the service has stopped itself; reapService tears it down as the system
		// would, after which there is no notification and the bar is hidden.
		AppHost.reapService();
		assertNull(notification());
		assertEquals(View.INVISIBLE, wnd.findViewById(R.id.mplayer_view).getVisibility());
	}

	@Test
	public void tappingTheStatusShowsThePassagePlayed() {
		wnd = AppHost.start().get();
		// Plays index 3 of B001, then shows segment 0; tapping the status moves the book view to
		// segment 2, where the played passage is.
		wnd.doAddMap2A(0, LMBook.getMap2A(BookUtils.B001_ID, 3));
		play(1);
		wnd.doBookView(0, 0);
		wnd.findViewById(R.id.cur_status_txt).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((BookFrg) shown(wnd)).getCurSegmentIdx());
	}

	@Test
	public void playsThroughItemsThenTheNextPassage() {
		wnd = AppHost.start().get();
		// playListRules shows this index spanning two tracks, from second 40 of the first to
		// second 20 of the second; 19 seconds in, the status is still on 001A, and 3 more put the
		// notification on 001B.
		wnd.doAddMap2A(0, LMBook.getMap2A(BookUtils.B001_ID, 1));
		play(19);
		assertEquals("001A 00:00:58", status());
		play(3);
		assertEquals("001B", shadowOf(notification()).getContentText());
		play(20);
		// The passage ends at 001B 0:20; the next one starts there.
		play(2);
		// Reads the private _map_play_info by reflection; _map_idx 2 means playback went on from
		// index 1 to index 2.
		assertEquals(2, ((com.solnofen.GuangLun.data.MapInfo) ReflectionHelpers.getField(
				ReflectionHelpers.getField(wnd, "_map_play_info"), "_map_info"))._map_idx);
		assertEquals("001B 00:00:23", status());
	}

	@Test
	public void aBookmarksAudioPlaysItsRangeAndCountsTheReading() {
		wnd = AppHost.start().get();
		BookNotesProviderUtils notes = BookNotesProviderUtils.Factory.get(wnd);
		// A range bookmark with its own audio range, seconds 40 to 48 of 002B; it is inserted
		// first so it has an id to count readings against.
		Schedule s = new Schedule();
		s.setName("lesson");
		s.isRange(1);
		s.withAudioRange(1);
		s.setStartIdx(1, 0, 0);
		s.setEndIdx(1, 0, 3);
		s.setStartAudioFile("002B");
		s.setStartAudioSec(40);
		s.setEndAudioFile("002B");
		s.setEndAudioSec(48);
		s.setId(Long.parseLong(notes.insertSchedule(s).getLastPathSegment()));
		wnd.menuClick2Schedule(s);
		// Two seconds in, the status is one second past the start second 40; ten more pass the end
		// second 48, and the provider's read count for the bookmark becomes 1.
		play(2);
		assertEquals("002B 00:00:41", status());
		play(10);
		assertEquals(1, notes.getSchedule(s.getId()).getReadNum());
	}

	@Test
	public void soundScreenPlaysThePickedTrackFromThePickedSecond() {
		wnd = AppHost.start().get();
		// Action code 3 opens the sound screen, as the SoundPlayFrg cast confirms.
		wnd.menuClick2Action(3);
		SoundPlayFrg frg = (SoundPlayFrg) shown(wnd);
		Spinner tracks = frg.getView().findViewById(R.id.sound_track_spinner);
		// Moving to track 3 first makes the later selection of track 0 a change from the current
		// one.
		tracks.setSelection(3);
		ShadowLooper.idleMainLooper();
		tracks.setSelection(0);
		ShadowLooper.idleMainLooper();
		frg.getView().findViewById(R.id.time_idx_txt).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.NumberPicker) dlg.findViewById(R.id.sec_np)).setValue(30);
		dlg.findViewById(R.id.ok).performClick();
		assertEquals("00:30", ((TextView) frg.getView().findViewById(R.id.time_idx_txt)).getText().toString());
		frg.getView().findViewById(R.id.play_btn).performClick();
		play(2);
		assertEquals("001A 00:00:31", status());
	}

	@Test
	public void withoutTheSoundPackTheStoreIsOffered() {
		wnd = AppHost.startWithoutSounds().get();
		wnd.menuClick2Action(3);
		assertTrue(shown(wnd) instanceof SoundPlayFrg);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dlg.findViewById(R.id.msg_install_sound_txt));
		dlg.findViewById(R.id.ok).performClick();
		Intent store = shadowOf(wnd).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().startsWith("market://"));
	}

	@Test
	public void settingsShowAndChangeTheSoundFolder() {
		wnd = AppHost.startWithoutSounds().get();
		BookUtils books = ((GunagLunApp) wnd.getApplication()).getBookUtils();
		// Action code 102 opens the settings screen, which shows the current sound folder.
		wnd.menuClick2Action(102);
		View frg = shown(wnd).getView();
		assertEquals(books.getGLS1Path(), ((TextView) frg.findViewById(R.id.sound1_path_txt)).getText().toString());
		frg.findViewById(R.id.sound1_setting_btn).performClick();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView dirs = dlg.findViewById(R.id.files_list);
		File pack = new File("stubs/sound").getAbsoluteFile();
		// Walks the folder picker from the root: substring(1) drops the absolute path's leading
		// slash, and each path part is clicked when the list holds it, so the dialog ends in
		// stubs/sound; a part that is not listed is passed over.
		for (String part : pack.getPath().substring(1).split("/")) {
			for (int i = 0; i < dirs.getAdapter().getCount(); i++) {
				if (part.equals(dirs.getAdapter().getItem(i))) {
					shadowOf(dirs).performItemClick(i);
					break;
				}
			}
		}
		dlg.findViewById(R.id.ok_btn).performClick();
		assertEquals(pack.getPath(), books.getGLS1Path());
		assertTrue(books.hasGLS1Files());
	}

	@Test
	public void playListRules() {
		wnd = AppHost.start().get();
		BookUtils books = ((GunagLunApp) wnd.getApplication()).getBookUtils();
		// Index 1 of B001 spans two tracks, so its play list has two entries.
		MapPlayInfo across = books.getMapPlayInfo(0, LMBook.getMap2A(BookUtils.B001_ID, 1));
		assertEquals(2, across._play_list.size());
		assertEquals(40, across._play_list.get(0).getStartSec());
		assertEquals(20, across._play_list.get(1).getEndSec());
		// 1 + (60 - 40 + 1) + (20 - 0 + 1)
		assertEquals(43, across._total_play_sec);
		// An unknown book id, 99, gives an empty play list rather than an error.
		assertTrue(books.getMapPlayInfo(99, 0)._play_list.isEmpty());
	}
}
