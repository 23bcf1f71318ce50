/*
 * Explanation tied to a catalog index, holding a name and a list of lines.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;

public class LMExplanation extends LMObj {
	public int        _idx = 0;
	public int        _catalog_idx = 0;
	public int        _line_num = 0;
	public ArrayList<LMLine> _lines = new ArrayList<LMLine>();
	public String     _name;
	
	public LMExplanation() {
		_obj_type = TYPE_EXPLANATION;
	}
	
	public void setIdx(int idx) {
		_idx = idx;
	}
	public int getIdx() {
		return _idx;
	}
	
	public void setCatalogIdx(int idx) {
		_catalog_idx = idx;
	}
	public int getCatalogIdx() {
		return _catalog_idx;
	}
	
	public void addLine(LMLine line) {
		if (line != null)
			_lines.add(line);
	}
	
	/**
	 * Returns the stored count, which addLine does not update, so it can differ from the list
	 * size.
	 */
	public int getLineNum() {
		return _line_num;
	}
	
	/**
	 * Returns null for an index past the end; a negative index reaches ArrayList.get, which throws
	 * IndexOutOfBoundsException.
	 */
	public LMLine getLine(int idx) {
		return (idx < _lines.size()) ? _lines.get(idx) : null;
	}
	
	public void setName(String name) {
		_name = name;
	}
	public String getName() {
		return _name;
	}
}
