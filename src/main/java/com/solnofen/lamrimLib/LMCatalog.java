/*
 * Catalog entry tagged TYPE_CATALOG, holding an index, a name and a count of explanations through
 * plain setters and getters.
 */
package com.solnofen.lamrimLib;

public class LMCatalog extends LMObj {
	public int        _idx = 0;
	public String     _name;
	public int        _explan_num = 0;
	
	public LMCatalog() {
		_obj_type = TYPE_CATALOG;
	}
	
	public void setIdx(int idx) {
		_idx = idx;
	}
	public int getIdx() {
		return _idx;
	}
	
	public void setName(String name) {
		_name = name;
	}
	public String getName() {
		return _name;
	}
	
	public void setExplanationNum(int num) {
		_explan_num = num;
	}
	public int getExplanationNum() {
		return _explan_num;
	}
}
