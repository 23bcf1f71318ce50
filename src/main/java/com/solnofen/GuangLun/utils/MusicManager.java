/*
 * Plays a list of items as sections of a single file. add opens the first item's file path and
 * keeps its descriptor, and each item is then played from its own offset and length in that
 * descriptor. All state is static, so every holder of the instance shares it, and getInstance only
 * swaps the event and handler. A caller calls add before play; play and next enter playNext, which
 * moves on through the completion listener or, for items with an end second, through a handler
 * poll. Errors and the end of the list release the player, clear the list and report through
 * finish.
 */
package com.solnofen.GuangLun.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import com.solnofen.GuangLun.data.MPlayItem;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public class MusicManager {
	public interface Event {
		public void finish(boolean complete);
		public void playNext(MPlayItem item);
	};
	
	private static final String TAG = "MusicManager";
	static MusicManager s_instance = null;
	static ArrayList<MPlayItem> s_songs = null;
	static MediaPlayer s_mp = null;
	/**
	 * Index of the next item to take, not of the one playing, because getNext increments it after
	 * reading.
	 */
	static int s_playing_pos = 0;
	/**
	 * Position saved when polling starts for an item, so a poll left over from an earlier item
	 * does nothing.
	 */
	static int s_monitor_pos = 0;
	static MPlayItem s_playing_item = null;
	static boolean s_in_pause = false;
	static boolean s_repeat = false;
	static int s_inst_num = 0;
	static float s_volume = 1.0f;
	static Event s_evt = null;
	static Handler s_handler = null;
	
	/**
	 * Sum of getPlaySec over the list set by add; s_finish_sec below adds the play seconds of each
	 * item that has finished.
	 */
	static int s_total_sec = 0;
	static int s_finish_sec = 0;
	
	static FileInputStream _mcf_fi = null;
	static FileDescriptor _mcf_fd = null;
	
	static Timer s_timer = null;
	
	// Polls the playing item and moves on once its end second is reached
	static Runnable r_check_end = new Runnable() {

		@Override
		public void run() {
			if( s_mp == null || s_playing_item == null ) return;
			if( s_monitor_pos != s_playing_pos ) return;
			
			// Defaults to the end second, so if reading the position throws, the item is treated
			// as ended.
			int cur_position = s_playing_item.getEndSec();
			try {
				if( s_mp != null )
					cur_position = s_mp.getCurrentPosition() / 1000;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if( s_playing_item != null && s_playing_item.getEndSec() <= cur_position ) {
				// Counted as onCompletion counts an item that plays to its end.
				s_finish_sec = s_finish_sec + s_playing_item.getPlaySec();
				if (s_mp != null) {
					try {
						s_mp.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						s_mp = null;
					}
				}
				playNext();
			} else {
				startCheck();
			}
		}
	};
	
	static MediaPlayer.OnCompletionListener _m_c_listener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			if( s_playing_item != null )
				s_finish_sec = s_finish_sec + s_playing_item.getPlaySec();
			
			// A position at or past the size means the finished item was the last one, since the
			// position already points past it. Under repeat, playNext plays the held item again,
			// which here is the last item.
			if( s_songs != null && s_playing_pos >= s_songs.size() ) {
				if( s_repeat && s_playing_item != null ) {
					playNext();
				} else {
					resetMP(true);
					if( s_evt != null )
						s_evt.finish(true);
				}
			} else {
				playNext();
			}
		}
	};
	
	static MediaPlayer.OnErrorListener _m_c_onError = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(false);
			
			// Returning true marks the error as handled, so MediaPlayer does not go on to call
			// onCompletion.
			return true;
		}
	};
	
	private MusicManager() {
		
	}
	
	public static MusicManager getInstance() {
		return MusicManager.getInstance(null, null );
	}
	
	/**
	 * Each call replaces the event and handler for every holder of the instance, and adds one to
	 * the call count.
	 */
	public static MusicManager getInstance(Handler handler, Event evt) {
		if( s_instance == null ) 
			s_instance = new MusicManager();

		s_inst_num ++;
		s_evt = evt;
		s_handler = handler;
		return s_instance;
	}
	
	public void setVolume(int volume) {
		// Maps a percentage to the player's 0 to 1 scale, e.g. 75 gives 0.75; it is applied now
		// and to each later item by playNext.
		s_volume = (float) (volume / 100.0);
		if( s_mp != null ) 
			s_mp.setVolume(s_volume, s_volume);
	}
	
	public void setRepeat(boolean repeat) {
		s_repeat = repeat;
	}
	
	public boolean isRepeat() { return s_repeat; }
	
	public void add(ArrayList<MPlayItem> items) {
		// The caller's list itself is kept, so the clear in resetMP(true) later empties that same
		// list.
		s_songs = items;
		s_repeat = false;

		s_total_sec = 0;
		s_finish_sec = 0;
		
		if( s_songs != null ) {
			for( int i = 0; i < s_songs.size(); i ++ ) {
				s_total_sec += s_songs.get(i).getPlaySec();
			}
			
			// Only the first item's path is opened; every item is read from this one descriptor
			// through its offset and length.
			File mcf_file = new File(s_songs.get(0).getFilePath());
			// A file left open by an earlier list is closed before the new one is opened.
			if( _mcf_fi != null ) {
				try {
					_mcf_fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				_mcf_fi = new FileInputStream(mcf_file);
				_mcf_fd = _mcf_fi.getFD();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				_mcf_fi = null;
				_mcf_fd = null;
			} catch (IOException e) {
				e.printStackTrace();
				if(_mcf_fi != null) {
					try {
						_mcf_fi.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				_mcf_fd = null;
			}
		}
	}
	
	public void play() {
		if( s_mp != null && s_in_pause ) {
			s_in_pause = false;
			s_mp.start();
		} else {
			s_in_pause = false;
			if( s_songs == null || s_playing_pos >= s_songs.size() ) return;
			// Releases any old player but keeps the list and position, so playback starts at
			// s_playing_pos.
			resetMP(false);
			s_mp = new MediaPlayer();
			playNext();
		}
	}
	
	public void pause() {
		if( s_mp != null && s_mp.isPlaying() ) {
			s_in_pause = true;
			s_mp.pause();
		}
	}
	
	public void next() {
		s_in_pause = false;
		// playNext takes the item at s_playing_pos, so the rest of the current item is skipped.
		if( s_songs == null || s_playing_pos >= s_songs.size() ) return;
		resetMP(false);
		s_mp = new MediaPlayer();
		// Under repeat playNext replays the item it holds, so the next one is taken here.
		if( s_repeat )
			s_playing_item = getNext();
		playNext();
	}
	
	public boolean isActive() {
		return (s_mp != null);
	}
	
	public boolean isPlaying() {
		return (s_mp != null && s_mp.isPlaying());
	}
	
	public boolean isPause() {
		return (s_mp != null && s_in_pause );
	}
	
	public void stop() {
		resetMP(true);
		if( s_evt != null )
			s_evt.finish(false);
	}
	
	public void reset() {
		resetMP(false);
	}
	
	public String getPlayingSongName() {
		String name = null;
		if( s_playing_item != null )
			name = s_playing_item.getName();
		return name;
	}
	
	public int getLeftSongNum() {
		if( s_songs == null ) return 0;
		// Counts items not yet taken, without the one playing; with five items and the second
		// playing, the position is 2 and this gives 3.
		return (s_songs.size() - s_playing_pos);
	}
	
	public String getNextSongName() {
		String name = null;
		if( s_songs != null && s_playing_pos < s_songs.size() ) {
			// The item after the one playing, since the position already points past it.
			MPlayItem item = s_songs.get(s_playing_pos);
			name = item.getName();
		}
		return name;
	}
	
	public MPlayItem getPlayingItem() {
		return s_playing_item;
	}
	
	public int getTotalSec() { return s_total_sec; }
	/**
	 * Adds the seconds played in the current item, measured from its start second, to the finished
	 * total. For example, 120 finished, start 30 and position 45 give 135.
	 */
	public int getFinishSec() { 
		int finish_sec = s_finish_sec;
		if( s_mp != null && s_playing_item != null ) {
			int start_sec = s_playing_item.getStartSec();
			int cur_position = s_playing_item.getEndSec();
			
			try {
				if( s_mp != null )
					cur_position = s_mp.getCurrentPosition() / 1000;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			finish_sec += (cur_position - start_sec);
		}
		return finish_sec;
	}
	
	private static void startCheck() {
		// Without a handler no polling happens, and end seconds are not enforced. A check still
		// pending for an earlier item is dropped, so one check runs at a time.
		if( s_handler != null ) {
			s_handler.removeCallbacks(r_check_end);
			s_handler.postDelayed(r_check_end, 500);
		}
	}
	
	private static void playNext() {
		// Ends the list when there is no player or descriptor, no item left without repeat, or
		// nothing held to repeat.
		if( s_mp == null 
				|| _mcf_fd == null 
				|| !(s_repeat || (s_songs != null && s_playing_pos < s_songs.size())) 
				|| (s_repeat && s_playing_item == null) ) {
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(true);
			return;
		}
		try {
			// reset returns the player to the idle state, which setDataSource needs.
			s_mp.reset();
			s_mp.setVolume(s_volume, s_volume);
			s_mp.setOnCompletionListener(_m_c_listener);
			s_mp.setOnErrorListener(_m_c_onError);

			// Under repeat the held item is played again; otherwise the next item is taken and the
			// position advances.
			if( !(s_repeat && s_playing_item != null) )
				s_playing_item = getNext();
			s_mp.setDataSource(_mcf_fd, s_playing_item.getOffset(), s_playing_item.getLength());
			s_mp.prepare();
			s_mp.start();
			
			if( 0 < s_playing_item.getStartSec() ) {
				// Older platforms need a pause before seeking in a freshly started player
				if( android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}	
				s_mp.seekTo(s_playing_item.getStartSec() * 1000);
			}
			// An end second of -1 means the item plays to its natural end, so no poll is started.
			if( s_playing_item.getEndSec() != -1 ) {
				s_monitor_pos = s_playing_pos;
				startCheck();
			}
			if( s_evt != null )
				s_evt.playNext(s_playing_item);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(false);
		} catch (IllegalStateException e) {
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(false);
		} catch (SecurityException e) {
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(false);
		} catch (IOException e) {
			resetMP(true);
			if( s_evt != null )
				s_evt.finish(false);
		}
	}
	
	private static MPlayItem getNext() {
		// Returns null once the list is used up; the position moves only when an item is returned.
		MPlayItem play_item = null;
		if( s_songs != null && s_playing_pos < s_songs.size() ) {
			play_item = s_songs.get(s_playing_pos);
			s_playing_pos ++;
		}
		return play_item;
	}
	
	/**
	 * With all false only the player is released. With all true the file is also closed and the
	 * list, position, counters, pause and repeat are cleared.
	 */
	private static void resetMP(boolean all) {
		if( s_mp != null ) {
			s_mp.reset();
			s_mp.release();
			s_mp = null;
		}
		
		if( all ) {
			if( _mcf_fi != null ) {
				try {
					_mcf_fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_mcf_fi = null;
			}
			if( _mcf_fd != null ) {
				_mcf_fd = null;
			}
			if( s_songs != null )
				s_songs.clear();
			s_in_pause = false;
			s_repeat = false;
			s_playing_item = null;
			s_playing_pos = 0;
			s_total_sec = 0;
			s_finish_sec = 0;
		}
	}
	
}
