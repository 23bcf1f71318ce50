/*
 * Parcelable record naming what a playback is mapped to: a type chosen from the three MAP_BY
 * constants, a book index, an index or start value, an end value and a continue value. All five
 * are public ints, written and read back in the same fixed order.
 */
package com.solnofen.GuangLun.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MapInfo implements Parcelable {
	/**
	 * Values for _map_type; no other code here checks them.
	 */
	public final static int MAP_BY_MAP2A = 0;
	public final static int MAP_BY_SCHEDULE = 1;
	public final static int MAP_BY_AUDIO_FILE = 2;
	
	public int _map_type;
	public int _map_book_idx;
	public int _map_idx;
	public int _map_end;
	public int _continue = 0;

	/**
	 * idx_or_start is stored in _map_idx whatever the type.
	 */
	public MapInfo(int type, int book_idx, int idx_or_start, int end, int cont) {
		_map_type = type;
		_map_book_idx = book_idx;
		_map_idx = idx_or_start;
		_map_end = end;
		_continue = cont;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the constructor arguments read in createFromParcel.
		dest.writeInt(_map_type);
		dest.writeInt(_map_book_idx);
		dest.writeInt(_map_idx);
		dest.writeInt(_map_end);
		dest.writeInt(_continue);
	}

	public static final Creator CREATOR = new Creator();

	/*
	 * CREATOR class
	 */
	public static class Creator implements
			Parcelable.Creator<MapInfo> {
		public MapInfo createFromParcel(Parcel source) {
			// must read parcelable values in the same order as they were written
			// in this case.
			MapInfo m_info = new MapInfo(source.readInt(),
					source.readInt(), source.readInt(), source.readInt(),
					source.readInt());
			return m_info;
		}

		public MapInfo[] newArray(int size) {
			return new MapInfo[size];
		}
	}

}
