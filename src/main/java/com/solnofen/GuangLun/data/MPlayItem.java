/*
 * Parcelable description of one audio play segment: file, name, total length, start/end seconds
 * and offset/length, plus optional position info (book, segment, page, line and map index)
 * attached after construction through setMapInfo. getPlaySec derives how many seconds the segment
 * plays. The constructor and setMapInfo together are the parcel round trip: writeToParcel emits
 * constructor fields then position fields, and Creator rebuilds the object in that same order.
 */
package com.solnofen.GuangLun.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MPlayItem implements Parcelable {
	long _id;
	String _name;
	String _file_path;
	int _total_sec;
	int _start_sec;
	int _end_sec;
	int _offset;
	int _length;

	/* for map idx */
	int _book_id;
	int _seg_idx;
	int _page_idx;
	int _line_idx;

	/* which one of the map */
	int _map_idx;

	/**
	 * Position fields stay 0 until setMapInfo is called.
	 */
	public MPlayItem(long id, String name, String filepath, int total_sec,
			int start_sec, int end_sec, int offset, int length) {
		_id = id;
		_name = name;
		_file_path = filepath;
		_total_sec = total_sec;
		_start_sec = start_sec;
		_end_sec = end_sec;
		_offset = offset;
		_length = length;
	}

	public void setMapInfo(int book_id, int seg_idx, int page_idx, int line_idx, int map_idx) {
		_book_id = book_id;
		_seg_idx = seg_idx;
		_page_idx = page_idx;
		_line_idx = line_idx;
		_map_idx = map_idx;
	}
	
	public long getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getFilePath() {
		return _file_path;
	}

	public int getTotalSec() {
		return _total_sec;
	}

	public int getStartSec() {
		return _start_sec;
	}

	public int getEndSec() {
		return _end_sec;
	}
	
	/**
	 * The count is inclusive of both ends: start 10, end 20 gives 11. When end is not after start,
	 * play runs to the total: total 300, start 10 gives 291.
	 */
	public int getPlaySec() {
		if (_end_sec > _start_sec) {
			return _end_sec - _start_sec + 1;
		} else {
			return _total_sec - _start_sec + 1;			
		}
	}
	
	public int getOffset() {
		return _offset;
	}

	public int getLength() {
		return _length;
	}

	public int getBookId() {
		return _book_id;
	}

	public int getSegIdx() {
		return _seg_idx;
	}

	public int getPageIdx() {
		return _page_idx;
	}

	public int getLineIdx() {
		return _line_idx;
	}

	public int getMapIdx() {
		return _map_idx;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is the wire format; createFromParcel reads the same thirteen values in this
		// exact order, so any change must be made on both sides.
		dest.writeLong(_id);
		dest.writeString(_name);
		dest.writeString(_file_path);
		dest.writeInt(_total_sec);
		dest.writeInt(_start_sec);
		dest.writeInt(_end_sec);
		dest.writeInt(_offset);
		dest.writeInt(_length);

		dest.writeInt(_book_id);
		dest.writeInt(_seg_idx);
		dest.writeInt(_page_idx);
		dest.writeInt(_line_idx);
		dest.writeInt(_map_idx);
	}

	public static final Creator CREATOR = new Creator();

	/*
	 * CREATOR class
	 */
	public static class Creator implements
			Parcelable.Creator<MPlayItem> {
		public MPlayItem createFromParcel(Parcel source) {
			// must read parcelable values in the same order as they were written
			// in this case.
			MPlayItem play_item = new MPlayItem(source.readLong(),
					source.readString(), source.readString(), source.readInt(),
					source.readInt(), source.readInt(), source.readInt(),
					source.readInt());

			// Read after the constructor's eight values because writeToParcel writes the position
			// fields last.
			play_item.setMapInfo(source.readInt()
					, source.readInt()
					, source.readInt()
					, source.readInt()
					, source.readInt()
			);
			
			return play_item;
		}

		public MPlayItem[] newArray(int size) {
			return new MPlayItem[size];
		}
	}

}
