/*
 * Loads a binary index file into memory and offers lookup by id and random pick. readIndexs parses
 * the header into the four int fields, then reads the entry count of fixed-size entries, adding
 * each to both the ordered list _indexs and the id map _maps. find and random then query those two
 * collections, so they see nothing until readIndexs has run on an existing file.
 */
package com.solnofen.GuangLun.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MusicMaps {
	public ArrayList<MusicIndex> _indexs = new ArrayList<MusicIndex>();
	public HashMap<Integer, MusicIndex> _maps = new HashMap<Integer, MusicIndex>();
	String _mci_file;

	Context _ctx;

	int _magic_key = 0;
	int _cf_num = 0;
	int _ci_len = 0;
	int _cf_len = 0;

	public MusicMaps(Context ctx) {
		_ctx = ctx;
	}

	// header: 16 bytes (magic key, entry count, two lengths), then 12-byte
	// little-endian entries (mid, offset, length)
	public void readIndexs(String mci_file) {
		_mci_file = mci_file;
		File mci_f = new File(_mci_file);
		// A missing path or a directory leaves all collections empty and the header fields at 0.
		if (!mci_f.exists() || !mci_f.isFile())
			return;

		try {
			FileInputStream is = new FileInputStream(mci_f);
			byte[] header = new byte[16];
			is.read(header);
			// Little-endian assembly: bytes 0x10 0x00 0x00 0x00 give 16; a top byte of 0x80 or
			// more shifted by 24 yields a negative int.
			_magic_key = (byteToUnsignedInt(header[0]) + (byteToUnsignedInt(header[1]) << 8)
					+ (byteToUnsignedInt(header[2]) << 16) + (byteToUnsignedInt(header[3]) << 24));
			_cf_num = (byteToUnsignedInt(header[4]) + (byteToUnsignedInt(header[5]) << 8)
					+ (byteToUnsignedInt(header[6]) << 16) + (byteToUnsignedInt(header[7]) << 24));
			_ci_len = (byteToUnsignedInt(header[8]) + (byteToUnsignedInt(header[9]) << 8)
					+ (byteToUnsignedInt(header[10]) << 16) + (byteToUnsignedInt(header[11]) << 24));
			_cf_len = (byteToUnsignedInt(header[12]) + (byteToUnsignedInt(header[13]) << 8)
					+ (byteToUnsignedInt(header[14]) << 16) + (byteToUnsignedInt(header[15]) << 24));

			// The entry count comes straight from the header; the file's actual size is not
			// compared with it.
			for (int i = 0; i < _cf_num; i++) {
				byte[] mib = new byte[12];
				is.read(mib);

				MusicIndex mi = new MusicIndex();
				mi._mid = (byteToUnsignedInt(mib[0]) + (byteToUnsignedInt(mib[1]) << 8)
						+ (byteToUnsignedInt(mib[2]) << 16) + (byteToUnsignedInt(mib[3]) << 24));
				mi._offset = (byteToUnsignedInt(mib[4]) + (byteToUnsignedInt(mib[5]) << 8)
						+ (byteToUnsignedInt(mib[6]) << 16) + (byteToUnsignedInt(mib[7]) << 24));
				mi._length = (byteToUnsignedInt(mib[8]) + (byteToUnsignedInt(mib[9]) << 8)
						+ (byteToUnsignedInt(mib[10]) << 16) + (byteToUnsignedInt(mib[11]) << 24));
				_indexs.add(mi);
				// A repeated mid replaces the earlier entry in _maps, while _indexs keeps both.
				_maps.put(mi._mid, mi);
			}
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	public MusicIndex find(int mid) {
		return _maps.get(mid);
	}

	public MusicIndex random() {
		Random r = new Random();
		// Random.nextInt throws IllegalArgumentException when _cf_num is 0, as it is before
		// readIndexs or after a missing file.
		int i = r.nextInt(_cf_num);
		return _indexs.get(i);
	}

	public static int byteToUnsignedInt(byte b) {
		// Shift binds tighter than & and |, and 0x00 << 24 is 0, so the result is b & 0xff:
		// (byte)0xFE gives 254 instead of -2.
		return 0x00 << 24 | b & 0xff;
	}

}
