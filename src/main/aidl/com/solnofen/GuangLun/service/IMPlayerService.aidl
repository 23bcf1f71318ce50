package com.solnofen.GuangLun.service;

import com.solnofen.GuangLun.data.MapInfo;
import com.solnofen.GuangLun.data.MPlayItem;

/** What GuangLunWnd asks of MPlayerServcie across its binder. */
interface IMPlayerService {
	boolean isPlaying();
	MPlayItem getPlayingItem();
	void setMapInfo(in MapInfo map_info);
	MapInfo getMapInfo();
	void play();
	void pause();
	void next();
	void stop();
	void repeat(boolean is_repeat);
	boolean isActive();
	boolean isRepeat();
	int getTotalSec();
	int getCurrentSec();
}
