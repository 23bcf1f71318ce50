/*
 * Node of a tree with a level, a word, a note and child items, whose parents sit in one field
 * whose form depends on how it was filled. A single parent is boxed as a Long through setParent,
 * while addParent builds an ArrayList of Long, so getParent and getParents must match the way the
 * field was filled or the cast throws ClassCastException.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;

public class LMItem extends LMObj {
	public static final int TYPE_SINGLE_PARENT = 0;
	public static final int TYPE_SINGLE_PARENT_NO_LINE = 1;
	public static final int TYPE_MULTI_PARENTS = 2;
	public static final int TYPE_NO_PARENT = 3;

	public int     _idx = 0;
	public int     _type = TYPE_SINGLE_PARENT;
	public int     _level = 0;
	public LMWord  _word;
	public LMWord	_note;
	/**
	 * Stored count, kept apart from the parents field; addParent does not change it.
	 */
	public int     _parent_num;
	/**
	 * Holds a Long, an ArrayList of Long, or null before any parent is set.
	 */
	public Object  _parent_or_parents;
	public int     _child_num;
	public ArrayList<LMItem> _childs = new ArrayList<LMItem>();
	
	public int      _self_height = 0;
	public int		_ex_width = 0;		//word extra block width size
	public int		_ex_height = 0;		//word extra block height size
	public int		_ex_top = 0;
	public int		_ex_bottom = 0;
	
	/**
	 * Segment and page default to -1 and line to 0 until they are set.
	 */
	public int      _seg_idx = -1;
	public int      _page_idx = -1;
	public int      _line_idx = 0;
	
	public LMItem() {
		_obj_type = TYPE_ITEM;
	}
	
	public void setIdx(int idx) {
		_idx = idx;
	}
	public int getIdx() {
		return _idx;
	}

	public void setType(int type) {
		_type = type;
	}
	public int getType() {
		return _type;
	}
	
	public void setLevel(int lev) {
		_level = lev;
	}
	public int getLevel() {
		return _level;
	}
	
	public void setWord(LMWord w) {
		_word = w;
	}
	public LMWord getWord() {
		return _word;
	}
	
	public void setNote(LMWord w) {
		_note = w;
	}
	public LMWord getNote() {
		return _note;
	}
	
	public void setParentNum(int num) {
		_parent_num = num;
	}
	public int getParentNum() {
		return _parent_num;
	}
	
	public void setParent(long idx) {
		_parent_or_parents = idx;
	}
	public Long getParent() {
		return (Long) _parent_or_parents;
	}
	
	@SuppressWarnings("unchecked")
	public void addParent(long idx) {
		if (_parent_or_parents == null) {
			_parent_or_parents = new ArrayList<Long>();
		}
		ArrayList<Long> parents = (ArrayList<Long>) _parent_or_parents;
		parents.add(idx);
	}
	@SuppressWarnings("unchecked")
	public ArrayList<Long> getParents() {
		return (ArrayList<Long>) _parent_or_parents;
	}

	public void setChildNum(int num) {
		_child_num = num;
	}
	public int getChildNum() {
		return _child_num;
	}

	public void addChild(LMItem item) {
		_childs.add(item);
	}
	public ArrayList<LMItem> getChilds() {
		return _childs;
	}
	
}
