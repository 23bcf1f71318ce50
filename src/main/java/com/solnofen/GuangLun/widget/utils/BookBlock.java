/*
 * Pairs a book object and its parent block with an index, line and word counts, and two screen
 * layouts with their own drawn flags, one for the normal and one for the big screen. Methods
 * taking is_big pick one layout or flag, while copy and or act on both at once.
 */
package com.solnofen.GuangLun.widget.utils;

import com.solnofen.lamrimLib.LMObj;

public class BookBlock {
	public LMObj _b_obj = null;				// Book content
	public BookBlock _parent_bb = null;		// Parent block
	public int _idx;
	public int _line_num;
	public int _word_num;
	public ScrBlk _nsblk = new ScrBlk();	// Normal screen
	public ScrBlk _bsblk = new ScrBlk();	// Big/Enlarge screen
	public boolean _nb_drawed = false;		// Drawed in normal screen or not
	public boolean _bb_drawed = false;		// Drawed in big screen or not
	
	public BookBlock(LMObj book_obj, BookBlock parent_bb) {
		_b_obj = book_obj;
		_parent_bb = parent_bb;
	}
	
	public void copy(BookBlock bb) {
		_idx = bb._idx;
		_line_num = bb._line_num;
		_word_num = bb._word_num;
		_nsblk.copy(bb._nsblk);
		_bsblk.copy(bb._bsblk);
	}
	
	/**
	 * Merges another block's extent: both screen windows grow to cover bb's, while the index, line
	 * and word counts are reset to zero rather than combined.
	 */
	public void or(BookBlock bb) {
		_idx = 0;
		_line_num = 0;
		_word_num = 0;
		_nsblk.or(bb._nsblk);
		_bsblk.or(bb._bsblk);
	}
	
	public int getWordSize(boolean is_big) {
		return (is_big) ? _bsblk._w_s : _nsblk._w_s;
	}
	
	public boolean isDrawed(boolean is_big) {
		return is_big ? _bb_drawed : _nb_drawed;
	}

	public void setDrawed(boolean is_drawed, boolean is_big) {
		if (is_big) _bb_drawed = is_drawed;
		else _nb_drawed = is_drawed;
	}
}
