/*
 * Pairs a MapInfo with an untyped mapped object, a total play length and a list of play items to
 * fill in.
 */
package com.solnofen.GuangLun.data;

import java.util.ArrayList;

public class MapPlayInfo {
	public MapInfo _map_info;
	public Object _map_obj;

	public int _total_play_sec;
	/**
	 * Starts empty; nothing here updates _total_play_sec when items are added.
	 */
	public ArrayList<MPlayItem> _play_list = new ArrayList<MPlayItem>();
	
	public MapPlayInfo(int type, int book_idx, int idx_or_start, int end, int cont) {
		_map_info = new MapInfo(type, book_idx, idx_or_start, end, cont);
	}

}
