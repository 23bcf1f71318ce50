/*
 * Runs playback of a map's play list in the background and exposes control through the
 * IMPlayerService binder. A client calls setMapInfo, which copies the map and calls runPlay to
 * resolve it by type into MPlayItems for MusicManager. When the manager reports the list finished,
 * schedule maps get their read count raised and, if continuous play is set, continuePlay loads and
 * starts the next map; otherwise endService clears the notification and stops the service.
 * showNotification reflects the manager's current item whenever it changes.
 */
package com.solnofen.GuangLun.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.solnofen.GuangLun.GuangLunWnd;
import com.solnofen.GuangLun.GunagLunApp;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.data.MPlayItem;
import com.solnofen.GuangLun.data.MapInfo;
import com.solnofen.GuangLun.data.MapPlayInfo;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.utils.Consts;
import com.solnofen.GuangLun.utils.MusicManager;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMMap2A;

import java.util.ArrayList;

public class MPlayerServcie extends Service {

	/**
	 * One fixed id, so each notify replaces the previous notification and cancel removes it.
	 */
	private static int  NOTIFY_ID = 668001;
	
	BookNotesProviderUtils _bu = null;
	BookUtils _book_util = null;
	MapInfo _map_info = null;
	/**
	 * The list currently handed to the music manager; each new run clears it and then replaces it
	 * with the map's list.
	 */
	ArrayList<MPlayItem> _play_items = new ArrayList<MPlayItem>();
	
	private void endService() {
		showNotification(null);

		stopSelf();
	}
	
	private void showNotification(MPlayItem pi)
	{
		// The pi argument is replaced by the manager's current item, so the notification is
		// cancelled only when the manager is null or reports no playing item.
		boolean is_playing = false;
		String song_name = "";
		if (_music_mgr != null)
		{
			pi = _music_mgr.getPlayingItem();
			if (pi != null)
			{
				is_playing = true;
				song_name = pi.getName();
			}
		}
		if (is_playing)
		{
			NotificationCompat.Builder b = new NotificationCompat.Builder(this);
			
			Intent ui = new Intent(this, GuangLunWnd.class);
			Bundle sb = new Bundle();
			sb.putLong(Consts.MAP2A_ID, pi.getId());
			ui.putExtras(sb);
			
			// Auto-cancel ends up false because the later call wins, so tapping the notification
			// leaves it shown.
			b.setAutoCancel(true).setContentTitle(getString(R.string.app_name)).setContentText(song_name)
				 	.setSmallIcon(R.drawable.icon)
					.setTicker(song_name).setAutoCancel(false)
					.setContentIntent(PendingIntent
							.getActivity(this, 0, ui,
									PendingIntent.FLAG_UPDATE_CURRENT));
			
			NotificationManager mgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.notify(NOTIFY_ID, b.build());
		}
		else
		{
			NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(NOTIFY_ID);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public boolean stopService(Intent intent) {
		// Cancels the notification if nothing is playing, then stops the manager and drops it, so
		// later binder calls return their defaults.
		showNotification(null);
		if (_music_mgr != null)
		{
			_music_mgr.stop();
			_music_mgr = null;
		}
		return super.stopService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_book_util = ((GunagLunApp)getApplication()).getBookUtils();
		_bu = BookNotesProviderUtils.Factory.get(this);
		// The service cannot resolve any map without both helpers, so it ends right away.
		if (_book_util == null || _bu == null)
		{
			endService();
		}
	}

	@Override
	public void onDestroy() {
		if (_music_mgr != null)
		{
			_music_mgr.stop();
			_music_mgr = null;
		}
		super.onDestroy();
	}
	
	MusicManager.Event _mm_evt = new MusicManager.Event()
	{
		@Override
		public void playNext(MPlayItem pi)
		{
			showNotification(pi);
		}

		@Override
		public void finish(boolean finish)
		{
			// finish false, or no next map to continue with, ends the service.
			boolean stop = true;
			if (finish)
			{
				updateReadNum();
				stop = !continuePlay();
			}
			if (stop)
			{
				endService();
			}
		}
	};

	private void updateReadNum()
	{
		// Only schedule maps keep a read count.
		if(_map_info == null || _map_info._map_type != MapInfo.MAP_BY_SCHEDULE)
		{
			return;
		}
		
		Schedule s = _bu.getSchedule(_map_info._map_idx);
		if (s != null)
		{
			// Each completed pass adds one: a read count of 3 becomes 4.
			s.setReadNum(s.getReadNum() + 1);
			_bu.updateSchedule(s);
		}
	}
	
	// Moves on to the next map and starts playing it when continuous play is on
	private boolean continuePlay()
	{
		boolean cont = false;
		// _continue of zero or less turns continuous play off.
		if (_map_info == null || _map_info._continue <= 0)
		{
			return cont;
		}
		MapPlayInfo mpi;
		
		// A map2a map steps to the next map in the same book. _map_idx is advanced only after that map
		// is found to have items, so a failed lookup leaves the state unchanged.
		if (_map_info._map_type == MapInfo.MAP_BY_MAP2A)
		{
			mpi = null;
			LMMap2A map2a = LMBook.getMap2A(_map_info._map_book_idx, _map_info._map_idx + 1);
			if (map2a != null)
			{
				mpi = _book_util.getMapPlayInfo(_map_info._map_book_idx, map2a);
			}
			if (mpi == null || mpi._play_list == null || mpi._play_list.size() <= 0)
			{
				return cont;
			}
			_map_info._map_idx++;
			_music_mgr.reset();
			if (_play_items != null)
			{
				_play_items.clear();
			}
			_play_items = mpi._play_list;
			_music_mgr.add(_play_items);
			_music_mgr.play();
			cont = true;
		}
		else if (_map_info._map_type == MapInfo.MAP_BY_AUDIO_FILE)
		{
			// An audio file map loads the next index with end 0 and replaces _map_info with the one
			// returned. A schedule map never continues.
			mpi = _book_util.getMapPlayInfo(_map_info._map_idx + 1, 0);
			if (mpi == null || mpi._play_list == null || mpi._play_list.size() <= 0)
			{
				return cont;
			}
			_map_info = mpi._map_info;
			_music_mgr.reset();
			if (_play_items != null)
			{
				_play_items.clear();
			}
			_play_items = mpi._play_list;
			_music_mgr.add(_play_items);
			_music_mgr.play();
			cont = true;
		}
		// true only when a new list is already playing; false lets the finish handler end the
		// service.
		return cont;
	}
	
	public void runPlay() {
		// With no manager there is nothing to play, so the service ends instead.
		if (_music_mgr == null)
		{
			endService();
			return;
		}

		// The manager and old list are emptied before lookup, so a failed lookup below leaves an
		// empty list and ends the service.
		_music_mgr.reset();
		if (_play_items != null) {
			_play_items.clear();
		}

		if (_map_info != null) {
			MapPlayInfo mpi = null;
			switch (_map_info._map_type) {
			case MapInfo.MAP_BY_MAP2A:
			{
				LMMap2A map2a = LMBook.getMap2A(_map_info._map_book_idx,
						_map_info._map_idx);
				if (map2a != null) {
					mpi = _book_util.getMapPlayInfo(_map_info._map_book_idx, map2a);
				}
			}
				break;
			case MapInfo.MAP_BY_SCHEDULE: {
				// For a schedule map, _map_idx is the schedule's key in the notes provider.
				Schedule s = _bu.getSchedule(_map_info._map_idx);
				if (s != null) {
					mpi = _book_util.getMapPlayInfo(s);
				}
			}
				break;
			case MapInfo.MAP_BY_AUDIO_FILE:
				// An audio file map plays the range from _map_idx to _map_end.
				mpi = _book_util.getMapPlayInfo(_map_info._map_idx,
						_map_info._map_end);
				break;
			default:
				break;
			}
			if (mpi != null)
			{
				_play_items = mpi._play_list;
			}
		}

		if (_play_items == null || _play_items.size() <= 0) {
			endService();
			return;
		}

		_music_mgr.add(_play_items);
		_music_mgr.play();

	}
	
	/**
	 * Field initializers run in textual order, so _mm_evt above is already set when passed here;
	 * new Handler() binds to the thread that constructs the service.
	 */
	MusicManager _music_mgr = MusicManager.getInstance(new Handler(), _mm_evt);
	private final IMPlayerService.Stub _binder = new IMPlayerService.Stub() {

		@Override
		public boolean isPlaying() throws RemoteException {
			return _music_mgr != null ? _music_mgr.isPlaying() : false;
		}

		@Override
		public MPlayItem getPlayingItem() throws RemoteException {
			return _music_mgr != null ? _music_mgr.getPlayingItem() : null;
		}

		@Override
		public void setMapInfo(MapInfo map_info) throws RemoteException {
			// Setting a map restarts playback from that map immediately. A caller in this process
			// hands over its own object, so the service keeps a copy to advance.
			_map_info = new MapInfo(map_info._map_type, map_info._map_book_idx, map_info._map_idx,
					map_info._map_end, map_info._continue);
			runPlay();
		}

		@Override
		public MapInfo getMapInfo() throws RemoteException
		{
			// Returns the service's live object, which continuePlay advances or replaces as maps
			// change.
			return _map_info;
		}

		@Override
		public void play() throws RemoteException {
			if (_music_mgr != null)
			{
				_music_mgr.play();
			}
		}
		
		@Override
		public void pause() throws RemoteException {
			if (_music_mgr != null)
			{
				_music_mgr.pause();
			}
		}

		@Override
		public void next() throws RemoteException {
			if (_music_mgr != null)
			{
				_music_mgr.next();
			}
		}

		@Override
		public void stop() throws RemoteException {
			if (_music_mgr != null)
			{
				_music_mgr.stop();
			}
		}

		@Override
		public void repeat(boolean is_repeat) throws RemoteException {
			if (_music_mgr != null)
			{
				_music_mgr.setRepeat(is_repeat);
			}
		}

		@Override
		public boolean isActive() throws RemoteException {
			return _music_mgr != null ? _music_mgr.isActive() : false;
		}

		@Override
		public boolean isRepeat() throws RemoteException {
			return _music_mgr != null ? _music_mgr.isRepeat() : false;
		}

		@Override
		public int getTotalSec() throws RemoteException {
			return _music_mgr != null ? _music_mgr.getTotalSec() : 0;
		}

		@Override
		public int getCurrentSec() throws RemoteException {
			// The current position comes from the manager's finished-seconds count.
			return _music_mgr != null ? _music_mgr.getFinishSec() : 0;
		}
	};
}
