/*
 * Main reading screen: it hosts two book views, a navigation drawer and a small player bar bound
 * to a separate audio service through the IMPlayerService interface. Drawer callbacks arrive at
 * the menuClick2* methods, which route to do* methods; these either update the visible BookFrg or
 * SBookFrg in place or build a new one and swap it in through replaceFragment. Audio requests stop
 * any bound player, build a MapPlayInfo through BookUtils, highlight the matching text, then hand
 * the map to the service, starting and binding it when needed; _add_audio_to_mp carries that
 * pending hand-off into onServiceConnected. While bound, a 500 ms timer posts ui_updateMPBar to
 * the main thread to sync the seek bar, status text and play button; binding happens in onResume
 * and unbinding in onPause.
 */
package com.solnofen.GuangLun;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.data.MPlayItem;
import com.solnofen.GuangLun.data.MapInfo;
import com.solnofen.GuangLun.data.MapPlayInfo;
import com.solnofen.GuangLun.fragments.AboutFrg;
import com.solnofen.GuangLun.fragments.BaseMainFrg;
import com.solnofen.GuangLun.fragments.BookFrg;
import com.solnofen.GuangLun.fragments.CourseSchedulesFrg;
import com.solnofen.GuangLun.fragments.HelpFrg;
import com.solnofen.GuangLun.fragments.SBookFrg;
import com.solnofen.GuangLun.fragments.SchedulesMgrFrg;
import com.solnofen.GuangLun.fragments.SettingFrg;
import com.solnofen.GuangLun.fragments.SoundPlayFrg;
import com.solnofen.GuangLun.service.IMPlayerService;
import com.solnofen.GuangLun.service.MPlayerServcie;
import com.solnofen.GuangLun.tasks.CourseGetTask;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.utils.Consts;
import com.solnofen.GuangLun.widget.InstallSoundDialog;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMMap2A;
import com.solnofen.lamrimLib.LMMap2B;
import com.solnofen.lamrimLib.LMSegment;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GuangLunWnd extends ActionBarActivity implements
		FragmentManager.OnBackStackChangedListener,
		NavigationDrawerFragment.NavigationDrawerCallbacks {
	/**
	 * Tag given to every fragment that replaceFragment puts into the book_view_frg container.
	 */
	private static final String TAG_FRAGMENT = "TAG_FRG";
	/**
	 * Fragment managing the behaviors, interactions and presentation of the
	 * navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Set in onCreate; menuToggle and onBackPressed open and close the drawer through it.
	 */
	DrawerLayout _drawer_layout;
	/**
	 * Used to store the last screen title.
	 */
	private CharSequence mTitle;

	/**
	 * Requested orientation; replaceFragment reads it to choose vertical or horizontal slide
	 * animations.
	 */
	int _screen_layout = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	BookUtils _book_utils = null;

	/**
	 * Books loaded from BookUtils in onCreate; menuClick2Segment compares against these by
	 * reference to pick the first or the second view.
	 */
	public LMBook _open_book = null;
	public LMBook _open_map_audio = null;
	public LMBook _open_sec_book = null;
	public LMBook _open_map_sec_book = null;
	public LMBook _open_sec_map_audio = null;

	/**
	 * Fragments registered through addMsgFrg, in order; replaceFragment looks only at the last
	 * entry.
	 */
	ArrayList<BaseMainFrg> _frgs = new ArrayList<BaseMainFrg>();

	BookFrg _book_frg = null;
	SBookFrg _sbook_frg = null;
	/**
	 * Position restored from saved state and used for the first doBookView; onSaveInstanceState
	 * refreshes it from _book_frg.
	 */
	int _seg_idx = 0;
	int _page_idx = 0;

	/**
	 * Null while unbound and during the teardown at the start of each audio request; every user
	 * checks it first.
	 */
	private IMPlayerService _mp_service = null;
	/**
	 * True from an audio request that had to start the service until onServiceConnected, which
	 * then pushes _map_play_info's map instead of adopting the service's own.
	 */
	private boolean _add_audio_to_mp = false;
	/**
	 * Current playlist, which drives the seek bar and status text; cleared on disconnect and
	 * before new audio is loaded.
	 */
	private MapPlayInfo _map_play_info = null;

	/**
	 * Non-null only between startTimer and stopTimer.
	 */
	Timer _timer = null;
	/**
	 * Runs on the timer thread, so it never touches views itself and only posts ui_updateMPBar
	 * through uiRun.
	 */
	public class updateMPBarTask extends TimerTask {
		@Override
		public void run() {
			uiRun(ui_updateMPBar);
		}
	};
	/**
	 * Created by startHandler on the main thread and bound to its looper; set to null by
	 * stopHandler so that later ticks are dropped.
	 */
	Handler _ui_h;

	LinearLayout _mplayer_bar = null;
	SeekBar _mplayer_seekbar = null;
	TextView _cur_status_txt;
	ImageButton _play_pause_btn;
	ImageButton _stop_btn;

	/**
	 * Opens the sound pack's store page through the market scheme, falling back to the web page
	 * when no activity handles that scheme.
	 */
	InstallSoundDialog.DEvent _install_sound_evt = new InstallSoundDialog.DEvent() {
		@Override
		public void OK() {
			try {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.example.soundpack")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.example.soundpack")));
			}
		}
	};

	/**
	 * Bound in tryBindMPService; Android calls these methods on the main thread, so they may touch
	 * views directly.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			_mp_service = IMPlayerService.Stub.asInterface(service);
			try {
				// With no pending request, adopt whatever the service is already playing, so a
				// reopened activity shows the running track.
				if (_add_audio_to_mp == false) {
					MapInfo map_info = _mp_service.getMapInfo();
					updateMapInfo(map_info);
				}

				if (_add_audio_to_mp == true) {
					// The flag is cleared before the remote call, so a failed setMapInfo does not
					// re-send this map on a later connection.
					_add_audio_to_mp = false;

					_mp_service.setMapInfo(_map_play_info._map_info);
				}

				// The player bar is shown here only when the service is already playing; otherwise
				// it stays hidden.
				if (_mp_service.isPlaying() && _mplayer_bar != null) {
					_mplayer_bar.setVisibility(View.VISIBLE);
				}
				startTimer();
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Resets the player UI, the highlight and the timer, but only once, since _mp_service
			// is cleared in the same step.
			if (_mp_service != null) {
				_mp_service = null;
				if (_mplayer_bar != null) {
					_mplayer_bar.setVisibility(View.INVISIBLE);
				}
				_map_play_info = null;
				doBookClearSelected();
				stopTimer();
			}
		}
	};

	/**
	 * Runs on the main thread every timer tick: it first picks up a track change made inside the
	 * service, then refreshes progress, status text and the play button icon.
	 */
	Runnable ui_updateMPBar = new Runnable() {

		@Override
		public void run() {
			if (_mp_service == null) {
				return;
			}

			try {
				{
					MapInfo map_info = _mp_service.getMapInfo();
					// A change of _map_idx means the service moved on to another map, so the
					// playlist and book position are rebuilt.
					if (map_info != null
							&& (_map_play_info == null || map_info._map_idx != _map_play_info._map_info._map_idx)) {
						updateMapInfo(map_info);
					}
				}

				// Without a playlist there is no total to scale progress against.
				if (_map_play_info == null) {
					return;
				}

				int finished = _mp_service.getCurrentSec();
				if (_mplayer_seekbar != null && _map_play_info != null) {
					// Multiplying before dividing keeps integer precision: 90 of 360 seconds gives
					// 9000 / 360 = 25, while 90 / 360 * 100 would give 0.
					_mplayer_seekbar.setProgress(finished * 100 / _map_play_info._total_play_sec);
				}

				if (_cur_status_txt != null) {
					_cur_status_txt.setText(getPlayerStatus(finished));
				}

				if (_play_pause_btn != null) {
					if (_mp_service.isPlaying()) {
						_play_pause_btn.setImageResource(R.drawable.ic_action_pause);
					} else {
						_play_pause_btn.setImageResource(R.drawable.ic_action_play);
					}
				}
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	};

	CourseGetTask.Event _course_evt = new CourseGetTask.Event() {

		// The update time is recorded only on success, so a failed fetch leaves the stored
		// timestamp unchanged.
		@Override
		public void onFinished(boolean ok, int year, int month, int length) {
			if (ok && _book_utils != null) {
				_book_utils.setCourseUpdateTimeStamp(BookUtils.COURSE_W001,
						System.currentTimeMillis());
			}
		}
	};

	/**
	 * Ignores a fragment that is already registered, so each one appears once.
	 */
	public void addMsgFrg(BaseMainFrg frag) {
		if (_frgs.contains(frag) == false) {
			_frgs.add(frag);
		}
	}

	public void removeMsgFrg(BaseMainFrg frag) {
		_frgs.remove(frag);
	}

	public void menuRefresh() {
		mNavigationDrawerFragment.refresh();
	}

	public void menuClick2Segment(LMBook book, LMSegment segment) {
		// Comparison is by reference; a book that is neither open book is ignored.
		if (book == _open_book) {
			doBookView(book, segment);
		} else if (book == _open_sec_book) {
			doSecBookView(book, segment);
		}
	}

	public void menuClick2Schedule(Schedule schedule) {
		// A schedule with an audio range starts its audio first; book index 2 is then shown in the
		// second view and any other index in the first.
		if (schedule.withAudioRange() > 0) {
			doAddScheduleA(schedule);
		}

		if (schedule.getBookIdx() == 2) {
			doSecBookView(schedule);
		} else {
			doBookView(schedule);
		}
	}

	public void menuClick2SoundTrack(int mid, int start_time) {
		doAddSoundTrack(mid, start_time);
	}

	public void menuClick2Course(int course_wid) {
		doCourseSchedule(course_wid);
	}

	/**
	 * Opens the screen of a Consts.ACTION_* code. Other codes are ignored.
	 */
	public void menuClick2Action(int action) {
		switch (action) {
		case Consts.ACTION_AUDIO_PLAY:
			doSoundPlay();
			break;
		case Consts.ACTION_SCHEDULE_MANAGE:
			doManageSchedule();
			break;
		case Consts.ACTION_SETTING:
			doSetting();
			break;
		case Consts.ACTION_USAGE:
			doHelp();
			break;
		case Consts.ACTION_ABOUT:
			doAbout();
			break;
		}
	}

	/**
	 * Shows the install dialog and returns false when the sound files are absent; callers should
	 * stop on false.
	 */
	public boolean checkSoundInstalledUI() {
		if (_book_utils.hasGLS1Files() == false) {
			InstallSoundDialog is_dlg = new InstallSoundDialog(this,_install_sound_evt);
			is_dlg.prompt();
			return false;
		}

		return true;
	}

	/**
	 * Plays the audio mapped to an LMMap2A and highlights its range in book 0 or, for any other
	 * id, in the second book.
	 */
	public void doAddMap2A(int book_id, LMMap2A map2a) {
		if (_book_utils.hasGLS1Files() == false)
			return;

		if (_mp_service != null) {
			try {
				// Clearing the field before stop() makes the timer tick and the button handlers do
				// nothing during teardown; a RemoteException from stop() is ignored.
				IMPlayerService to_stop = _mp_service;
				_mp_service = null;
				to_stop.stop();
				if (_mplayer_bar != null) {
					_mplayer_bar.setVisibility(View.INVISIBLE);
				}
				_map_play_info = null;
				stopTimer();
			} catch (RemoteException re) {
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		_map_play_info = _book_utils.getMapPlayInfo(book_id, map2a);
		// An empty playlist ends the request here, with the earlier playback already stopped.
		if (_map_play_info._play_list.size() <= 0) {
			return;
		}

		if (book_id == 0) {
			doBookSelected(map2a._1_seg_start_idx,
					map2a._1_page_start_idx, map2a._1_line_start_idx,
					map2a._1_seg_end_idx, map2a._1_page_end_idx,
					map2a._1_line_end_idx);
		} else {
			doSecBookSelected(map2a._1_seg_start_idx,
					map2a._1_page_start_idx, map2a._1_line_start_idx,
					map2a._1_seg_end_idx, map2a._1_page_end_idx,
					map2a._1_line_end_idx);
		}

		if (_mp_service != null) {
			try {
				_mp_service.setMapInfo(_map_play_info._map_info);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		} else {
			// The flag is set before binding so onServiceConnected sends this map rather than
			// adopting the service's.
			_add_audio_to_mp = true;
			// Binding uses flags 0, which does not create the service, so it is started explicitly
			// first and keeps running after unbinding.
			startService(new Intent(this, MPlayerServcie.class));
			tryBindMPService();
		}
	}

	/**
	 * Same steps as doAddMap2A for a schedule; the text is highlighted only for a range schedule
	 * in book 0.
	 */
	public void doAddScheduleA(Schedule schedule) {
		if (_book_utils.hasGLS1Files() == false)
			return;

		if (_mp_service != null) {
			try {
				IMPlayerService to_stop = _mp_service;
				_mp_service = null;
				to_stop.stop();
				if (_mplayer_bar != null) {
					_mplayer_bar.setVisibility(View.INVISIBLE);
				}
				_map_play_info = null;
				stopTimer();
			} catch (RemoteException re) {
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		_map_play_info = _book_utils.getMapPlayInfo(schedule);
		if (_map_play_info._play_list.size() <= 0) {
			return;
		}
		if (schedule.isRange() > 0) {
			if (schedule.getBookIdx() == 0) {
				doBookSelected(schedule.getStartSegIdx(),
						schedule.getStartPageIdx(), schedule.getStartLineIdx(),
						schedule.getEndSegIdx(), schedule.getEndPageIdx(),
						schedule.getEndLineIdx());
			}
		}

		if (_mp_service != null) {
			try {
				_mp_service.setMapInfo(_map_play_info._map_info);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		} else {
			_add_audio_to_mp = true;

			startService(new Intent(this, MPlayerServcie.class));
			tryBindMPService();
		}
	}

	/**
	 * Same steps for a single sound track; mid and start go straight to BookUtils and nothing is
	 * highlighted.
	 */
	public void doAddSoundTrack(int mid, int start) {
		if (_book_utils.hasGLS1Files() == false)
			return;

		if (_mp_service != null) {
			try {
				IMPlayerService to_stop = _mp_service;
				_mp_service = null;
				to_stop.stop();
				if (_mplayer_bar != null) {
					_mplayer_bar.setVisibility(View.INVISIBLE);
				}
				_map_play_info = null;
				stopTimer();
			} catch (RemoteException re) {
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}

		_map_play_info = _book_utils.getMapPlayInfo(mid, start);
		if (_map_play_info._play_list.size() <= 0) {
			return;
		}

		if (_mp_service != null) {
			try {
				_mp_service.setMapInfo(_map_play_info._map_info);
			} catch (RemoteException re) {
				re.printStackTrace();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		} else {
			_add_audio_to_mp = true;

			startService(new Intent(this, MPlayerServcie.class));
			tryBindMPService();
		}
	}

	/**
	 * Jumps the second book to the start of the mapped passage; a null map does nothing.
	 */
	public void doForwardMap2B(LMMap2B map2b) {
		if (map2b != null) {
			doSecBookView(map2b._2_seg_start_idx, map2b._2_page_start_idx);
		}
	}

	/**
	 * Jumps the first book back to where the mapped passage starts there.
	 */
	public void doReverseMap2B(LMMap2B map2b) {
		if (map2b != null) {
			doBookView(map2b._1_seg_start_idx, map2b._1_page_start_idx);
		}
	}

	/**
	 * Turns elapsed playlist seconds into "name hh:mm:ss": it subtracts each item's play length
	 * until an item is longer than what remains, then adds that item's start offset. With items of
	 * 100 and 200 seconds, finished 150 and a start of 30 on the second, it leaves 50 after the
	 * first and prints 80 s as 00:01:20. Null items are skipped without subtracting; past the end,
	 * or without a playlist, it returns "".
	 */
	private String getPlayerStatus(int finished) {
		String status = "";
		if (_map_play_info != null) {
			for (int i = 0; i < _map_play_info._play_list.size(); i++) {
				MPlayItem pi = _map_play_info._play_list.get(i);
				if (pi == null) {
					continue;
				}

				int ppt = pi.getPlaySec();
				if (ppt > finished) {
					finished += pi.getStartSec();
					// For 3725 s: ss = 5, 62 minutes leave mm = 2 and hh = 1, giving 01:02:05.
					int ss = finished % 60;
					finished = finished / 60;
					int mm = finished % 60;
					int hh = finished / 60;
					status = pi.getName() + " "
							+ String.format("%1$02d:%2$02d:%3$02d", hh, mm, ss);
					break;
				}

				finished -= ppt;
			}
		}
		return status;
	}

	/**
	 * Rebuilds _map_play_info from what the service reports and scrolls the matching book. An
	 * audio file map uses the index/end overload, a schedule map looks up a schedule by index, and
	 * any other type is read as an LMMap2A. Returns whether the info was rebuilt.
	 */
	private boolean updateMapInfo(MapInfo map_info) {
		boolean updated = false;

		if (map_info != null) {
			if (map_info._map_type == MapInfo.MAP_BY_AUDIO_FILE) {
				_map_play_info = _book_utils.getMapPlayInfo(
						map_info._map_idx, map_info._map_end);
				updated = true;
			} else if (map_info._map_type == MapInfo.MAP_BY_SCHEDULE) {
				BookNotesProviderUtils bnputil = BookNotesProviderUtils.Factory
						.get(this);
				// A schedule index that no longer resolves leaves _map_play_info untouched and
				// returns false.
				Schedule schedule = bnputil.getSchedule(map_info._map_idx);
				if (schedule != null) {
					if (schedule.getBookIdx() == 0) {
						doBookView(schedule);
					} else {
						doSecBookView(schedule);
					}
					_map_play_info = _book_utils.getMapPlayInfo(schedule);
					updated = true;
				}
			} else {
				LMMap2A map_2a = LMBook.getMap2A(map_info._map_book_idx,
						map_info._map_idx);
				if (map_2a != null) {
					// Book index 0 uses the first view and any other index the second; each both
					// scrolls to the range and highlights it.
					if (map_info._map_book_idx == 0) {
						doBookView(map_2a._1_seg_start_idx,
								map_2a._1_page_start_idx);
						doBookSelected(map_2a._1_seg_start_idx,
								map_2a._1_page_start_idx,
								map_2a._1_line_start_idx,
								map_2a._1_seg_end_idx, map_2a._1_page_end_idx,
								map_2a._1_line_end_idx);
					} else {
						doSecBookView(map_2a._1_seg_start_idx,
								map_2a._1_page_start_idx);
						doSecBookSelected(
								map_2a._1_seg_start_idx,
								map_2a._1_page_start_idx,
								map_2a._1_line_start_idx,
								map_2a._1_seg_end_idx,
								map_2a._1_page_end_idx, map_2a._1_line_end_idx);
					}

					_map_play_info = _book_utils.getMapPlayInfo(
							map_info._map_book_idx, map_2a);
					updated = true;
				}
			}
		}

		return updated;
	}

	/**
	 * Flags 0 mean the connection succeeds only while the service runs, so resuming attaches to
	 * ongoing playback without starting a new player.
	 */
	private void tryBindMPService() {
		bindService(new Intent(this, MPlayerServcie.class), serviceConnection,
				0);
	}

	private void tryUnbindMPService() {
		try {
			// Unbinding when not bound throws IllegalArgumentException, which is ignored so
			// onPause works whether or not a bind took place.
			unbindService(serviceConnection);
		} catch (IllegalArgumentException iae) {
		}
		// No disconnect callback follows an unbind, so the timer has to be stopped here.
		stopTimer();
	}

	/**
	 * Builds a fresh BookFrg over the three open books; the selection keys go into its arguments
	 * only when has_selected is true, and the fragment is swapped in through replaceFragment.
	 */
	public void initBookView(int seg_idx, int page_idx, boolean has_selected,
			int from_seg_idx, int from_page_idx, int from_line_idx,
			int to_seg_idx, int to_page_idx, int to_line_idx) {
		_book_frg = new BookFrg(_open_book, _open_map_audio, _open_sec_book);

		Bundle bundle = new Bundle();
		bundle.putInt(BookFrg.BUNDLE_SEG_IDX, seg_idx);
		bundle.putInt(BookFrg.BUNDLE_PAGE_IDX, page_idx);
		if (has_selected) {
			bundle.putBoolean(BookFrg.BUNDLE_HAS_SELECTED, true);
			bundle.putInt(BookFrg.BUNDLE_FROM_SEG_IDX, from_seg_idx);
			bundle.putInt(BookFrg.BUNDLE_FROM_PAGE_IDX, from_page_idx);
			bundle.putInt(BookFrg.BUNDLE_FROM_LINE_IDX, from_line_idx);
			bundle.putInt(BookFrg.BUNDLE_TO_SEG_IDX, to_seg_idx);
			bundle.putInt(BookFrg.BUNDLE_TO_PAGE_IDX, to_page_idx);
			bundle.putInt(BookFrg.BUNDLE_TO_LINE_IDX, to_line_idx);
		}
		_book_frg.setArguments(bundle);

		replaceFragment(_book_frg, null);
	}

	public void doBookView(int seg_idx, int page_idx) {
		// A visible fragment is moved in place; otherwise a new one is created, which also runs
		// the replace animation and back stack rule.
		if (_book_frg != null && _book_frg.isVisible()) {
			_book_frg.setPage(seg_idx, page_idx);
		} else {
			initBookView(seg_idx, page_idx, false, 0, 0, 0, 0, 0, 0);
		}
	}

	public void doBookView(Schedule schedule) {
		// A non-negative isRange() shows and highlights the range; a negative value only opens the
		// start page.
		if (schedule.isRange() >= 0) {
			doBookSelected(schedule.getStartSegIdx(),
					schedule.getStartPageIdx(), schedule.getStartLineIdx(),
					schedule.getEndSegIdx(), schedule.getEndPageIdx(),
					schedule.getEndLineIdx());
		} else {
			doBookView(schedule.getStartSegIdx(), schedule.getStartPageIdx());
		}
	}

	public void doBookView(LMBook book, LMSegment segment) {
		// Opens the segment at its first page, index 0.
		doBookView(segment.getIdx(), 0);
	}

	public void doBookSelected(int from_seg_idx, int from_page_idx,
			int from_line_idx, int to_seg_idx, int to_page_idx, int to_line_idx) {
		// In place, the selection is set before the page so the page is drawn with the highlight;
		// a new fragment opens at the range's start.
		if (_book_frg != null && _book_frg.isVisible()) {
			_book_frg.setSelected(from_seg_idx, from_page_idx, from_line_idx,
					to_seg_idx, to_page_idx, to_line_idx);
			_book_frg.setPage(from_seg_idx, from_page_idx);
		} else {
			initBookView(from_seg_idx, from_page_idx, true, from_seg_idx,
					from_page_idx, from_line_idx, to_seg_idx, to_page_idx,
					to_line_idx);
		}
	}

	public void doBookClearSelected() {
		_book_frg.clearSelected();
	}

	/**
	 * Mirrors doBookView(int, int) for the second book.
	 */
	public void doSecBookView(int seg_idx, int page_idx) {
		if (_sbook_frg != null && _sbook_frg.isVisible()) {
			_sbook_frg.setPage(seg_idx, page_idx);
		} else {
			initSecBookView(seg_idx, page_idx, false, 0, 0, 0, 0, 0, 0);
		}
	}

	public void doSecBookView(Schedule schedule) {
		if (schedule.isRange() >= 0) {
			doSecBookSelected(schedule.getStartSegIdx(),
					schedule.getStartPageIdx(), schedule.getStartLineIdx(),
					schedule.getEndSegIdx(), schedule.getEndPageIdx(),
					schedule.getEndLineIdx());
		} else {
			doSecBookView(schedule.getStartSegIdx(), schedule.getStartPageIdx());
		}
	}

	public void doSecBookView(LMBook book, LMSegment segment) {
		doSecBookView(segment.getIdx(), 0);
	}

	/**
	 * The second-book fragment gets the second book plus the first book, with the same argument
	 * layout as initBookView.
	 */
	public void initSecBookView(int seg_idx, int page_idx,
			boolean has_selected, int from_seg_idx, int from_page_idx,
			int from_line_idx, int to_seg_idx, int to_page_idx, int to_line_idx) {
		_sbook_frg = new SBookFrg(_open_sec_book, _open_book);

		Bundle bundle = new Bundle();
		bundle.putInt(SBookFrg.BUNDLE_SEG_IDX, seg_idx);
		bundle.putInt(SBookFrg.BUNDLE_PAGE_IDX, page_idx);
		if (has_selected) {
			bundle.putBoolean(SBookFrg.BUNDLE_HAS_SELECTED, true);
			bundle.putInt(SBookFrg.BUNDLE_FROM_SEG_IDX, from_seg_idx);
			bundle.putInt(SBookFrg.BUNDLE_FROM_PAGE_IDX, from_page_idx);
			bundle.putInt(SBookFrg.BUNDLE_FROM_LINE_IDX, from_line_idx);
			bundle.putInt(SBookFrg.BUNDLE_TO_SEG_IDX, to_seg_idx);
			bundle.putInt(SBookFrg.BUNDLE_TO_PAGE_IDX, to_page_idx);
			bundle.putInt(SBookFrg.BUNDLE_TO_LINE_IDX, to_line_idx);
		}
		_sbook_frg.setArguments(bundle);

		replaceFragment(_sbook_frg, null);
	}

	public void doSecBookSelected(int from_seg_idx, int from_page_idx,
			int from_line_idx, int to_seg_idx, int to_page_idx, int to_line_idx) {
		// Mirrors doBookSelected for the second book.
		if (_sbook_frg != null && _sbook_frg.isVisible()) {
			_sbook_frg.setSelected(from_seg_idx, from_page_idx, from_line_idx,
					to_seg_idx, to_page_idx, to_line_idx);
			_sbook_frg.setPage(from_seg_idx, from_page_idx);
		} else {
			initSecBookView(from_seg_idx, from_page_idx, true, from_seg_idx,
					from_page_idx, from_line_idx, to_seg_idx, to_page_idx,
					to_line_idx);
		}
	}

	public void doSecBookClearSelected() {
		_sbook_frg.clearSelected();
	}

	/**
	 * This and the following screens each build a new fragment and swap it into the book
	 * container.
	 */
	public void doManageSchedule() {
		SchedulesMgrFrg schedules_frg = new SchedulesMgrFrg();
		replaceFragment(schedules_frg, null);
	}

	public void doCourseSchedule(int course_wid) {
		CourseSchedulesFrg schedules_frg = CourseSchedulesFrg.newInstance(course_wid);
		replaceFragment(schedules_frg, null);
	}

	public void doAbout() {
		AboutFrg about_frg = new AboutFrg();
		replaceFragment(about_frg, null);
	}

	public void doHelp() {
		HelpFrg help_frg = new HelpFrg();
		replaceFragment(help_frg, null);
	}

	public void doSetting() {
		SettingFrg setting_frg = new SettingFrg();
		replaceFragment(setting_frg, null);
	}

	public void doSoundPlay() {
		SoundPlayFrg sound_play_frg = new SoundPlayFrg();
		replaceFragment(sound_play_frg, null);
	}

	/**
	 * Closes an open drawer and opens a closed one.
	 */
	public void menuToggle() {
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			_drawer_layout.closeDrawers();
		} else {
			_drawer_layout.openDrawer(GravityCompat.START);
		}
	}

	private void startTimer() {
		// The handler is made first so the first tick already has a target; a running timer is
		// kept, so repeated calls do not stack timers.
		startHandler();
		if (_timer == null) {
			// Daemon timer: first tick after 500 ms, then every 500 ms.
			_timer = new Timer(true);
			_timer.schedule(new updateMPBarTask(), 500, 500);
		}
	}

	private void stopTimer() {
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		// With the handler gone, any tick still in flight posts nothing.
		stopHandler();
	}

	private void startHandler() {
		if (_ui_h == null) {
			_ui_h = new Handler();
		}
	}

	private void stopHandler() {
		_ui_h = null;
	}

	public void uiRun(Runnable runnable) {
		// The local copy keeps the null check and the post on the same object while the main
		// thread may clear the field.
		Handler ui_h = _ui_h;
		if (ui_h != null) {
			ui_h.post(runnable);
		}
	}

	private Toolbar _toolbar;
	public Toolbar getToolbar() {
		return _toolbar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden whenever the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.main_layout);

		_toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (_toolbar != null) {
			setSupportActionBar(_toolbar);

			// For Toolbar title Replacement:
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.app_name);
		}

		// BookUtils comes from the application object; everything below depends on it, so it is
		// fetched first.
		_book_utils = ((GunagLunApp)getApplication()).getBookUtils();

		_screen_layout = _book_utils.getScreenLayout();
		int c_so = getResources().getConfiguration().orientation;
		if ( c_so != _screen_layout) {
			requestScreenLayout(false);
		}

		// If the version lookup fails, the subtitle stays "v".
		String sub_title = "v";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sub_title += pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		getSupportActionBar().setSubtitle(sub_title);

		if (savedInstanceState != null) {
			// Without saved state the first book opens at segment 0, page 0.
			_seg_idx = savedInstanceState.getInt(Consts.SAVED_SEGMENT_IDX, 0);
			_page_idx = savedInstanceState.getInt(Consts.SAVED_PAGE_IDX, 0);
		}

		// The books must be loaded before doBookView, since BookFrg is built from them.
		_open_book = _book_utils.getB00101();
		_open_map_audio = _book_utils.getMB00101A01();

		_open_sec_book = _book_utils.getB00101B01();
		_open_map_sec_book = _book_utils.getMB00101B012B();
		_open_sec_map_audio = _book_utils.getMB00101B012A();

		// The player views must exist before any service callback or timer tick updates them.
		findViews();

		doBookView(_seg_idx, _page_idx);

		// The drawer is set up last, after the first book view has been placed.
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		_drawer_layout = (DrawerLayout)findViewById(R.id.drawer_layout);

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,_drawer_layout);
	}

	void findViews() {
		_mplayer_bar = (LinearLayout) findViewById(R.id.mplayer_view);
		// Hidden until onServiceConnected finds the service playing.
		_mplayer_bar.setVisibility(View.INVISIBLE);
		_mplayer_seekbar = (SeekBar) findViewById(R.id.mplayer_seekbar);
		_cur_status_txt = (TextView) findViewById(R.id.cur_status_txt);
		_play_pause_btn = (ImageButton) findViewById(R.id.play_pause_btn);
		_stop_btn = (ImageButton) findViewById(R.id.stop_btn);

		_cur_status_txt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the status jumps to the passage being played. A schedule map holds a
				// Schedule and a map2a map an LMMap2A; book index 2 means the second book.
				if (_map_play_info != null && _map_play_info._map_obj != null) {
					if (_map_play_info._map_info._map_type == MapInfo.MAP_BY_SCHEDULE) {
						Schedule s = (Schedule) _map_play_info._map_obj;
						if (s.getBookIdx() == 2) {
							doSecBookView(s);
						} else {
							doBookView(s);
						}
					} else if (_map_play_info._map_info._map_type == MapInfo.MAP_BY_MAP2A) {
						LMMap2A map_2a = (LMMap2A) _map_play_info._map_obj;
						if (_map_play_info._map_info._map_book_idx == 2) {
							doSecBookView(map_2a._1_seg_start_idx,
									map_2a._1_page_start_idx);
						} else {
							doBookView(map_2a._1_seg_start_idx,
									map_2a._1_page_start_idx);
						}
					}
				}
			}
		});

		// Toggles playback and sets the icon at once instead of waiting for the next timer tick.
		_play_pause_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_mp_service != null) {
					try {
						if (_mp_service.isPlaying()) {
							_mp_service.pause();
							_play_pause_btn.setImageResource(R.drawable.ic_action_play);
						} else {
							_mp_service.play();
							_play_pause_btn.setImageResource(R.drawable.ic_action_pause);
						}
					} catch (RemoteException re) {
						re.printStackTrace();
					} catch (IllegalStateException ise) {
						ise.printStackTrace();
					}
				}
			}
		});

		_stop_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_mp_service != null) {
					try {
						// Only the service is told to stop; the bar itself is left to the timer
						// tick and the service callbacks.
						_mp_service.stop();
					} catch (RemoteException re) {
					} catch (IllegalStateException ise) {
						ise.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, then pops the fragment back stack, and on an empty
		// stack asks before finishing.
		if (mNavigationDrawerFragment.isDrawerOpen()) {
			_drawer_layout.closeDrawers();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_to_exit_app);
				builder.setTitle(R.string.exit_program);
				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				AlertDialog ad = builder.create();
				ad.show();
			}
		}
	}

	@Override
	public void onBackStackChanged() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The home button toggles the drawer; the rotation item flips and stores the orientation.
		case android.R.id.home:{
		    menuToggle();
			break;
		}
		case Consts.MENUITEM_SCREEN_ROTATION: {
			requestScreenLayout(true);
			break;
		}
		default:
	        ret = super.onOptionsItemSelected(item);
	        break;
		}
		return ret;
	}

	/**
	 * Reads the stored orientation and, when change is true, flips portrait and landscape and
	 * stores the result; any stored value other than landscape requests portrait.
	 */
	void requestScreenLayout(boolean change) {
		_screen_layout = _book_utils.getScreenLayout();
		if (change) {
			if (_screen_layout == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				_screen_layout = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			} else {
				_screen_layout = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}

			_book_utils.setScreenLayout(_screen_layout);
		}
		switch (_screen_layout) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the rotation item, shown in the action bar when there is room.
		MenuItem r = menu.add(Menu.NONE, Consts.MENUITEM_SCREEN_ROTATION, Menu.NONE,
				R.string.rotation);
		r.setIcon(R.drawable.ic_screen_rotation_light);
		MenuItemCompat.setShowAsAction(r,MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unbinding also stops the timer, but the started service keeps playing.
		tryUnbindMPService();
	}

	/**
	 * True when any network whose type name is "WIFI" or "MOBILE", compared ignoring case, reports
	 * connected.
	 */
	public boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-attaches to a service left playing while paused.
		tryBindMPService();

		// A course refresh runs only when BookUtils asks for one and a network is up; the result
		// comes back through _course_evt.
		if (_book_utils.updateCourseW001() && haveNetworkConnection()) {
			CourseGetTask cgt = new CourseGetTask(this, _book_utils,
					_course_evt, 0, 0);
			cgt.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The live position of the first book is saved when its fragment exists; otherwise the
		// last restored values are saved.
		if(_book_frg != null) {
			_seg_idx = _book_frg.getCurSegmentIdx();
			_page_idx = _book_frg.getCurPageIdx();
		}
		outState.putInt(Consts.SAVED_SEGMENT_IDX, _seg_idx);
		outState.putInt(Consts.SAVED_PAGE_IDX, _page_idx);
	}

	/**
	 * Swaps fragment into the book container. Slide animations apply only when the back stack is
	 * non-empty, with the two book views sliding in opposite directions for each orientation. A
	 * back stack entry is added only when the last registered fragment is a book view, so Back
	 * returns to the book.
	 */
	public void replaceFragment(Fragment fragment, String backStackName) {
		boolean act_create;
		if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
			act_create = false;
		}else {
			act_create = true;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		if(act_create == false) {
			if(fragment instanceof BookFrg) {
				if(_screen_layout == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					ft.setCustomAnimations(R.animator.slide_top_in, R.animator.slide_down_out,
							R.animator.slide_down_in, R.animator.slide_top_out);
				}else {
					ft.setCustomAnimations(R.animator.slide_left_in, R.animator.slide_right_out,
							R.animator.slide_right_in, R.animator.slide_left_out);
				}
			}else if(fragment instanceof SBookFrg) {
				if(_screen_layout == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					ft.setCustomAnimations(R.animator.slide_down_in, R.animator.slide_top_out,
							R.animator.slide_top_in, R.animator.slide_down_out);
				}else {
					ft.setCustomAnimations(R.animator.slide_right_in, R.animator.slide_left_out,
							R.animator.slide_left_in, R.animator.slide_right_out);
				}
			}
		}
		boolean add_backstack = false;
		int frgs_num = _frgs.size();
		if(frgs_num > 0 && (_frgs.get(frgs_num - 1) instanceof BookFrg || _frgs.get(frgs_num - 1) instanceof SBookFrg)) {
			add_backstack = true;
		}
		ft.replace(R.id.book_view_frg, fragment, TAG_FRAGMENT);
		if(add_backstack) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}
}
