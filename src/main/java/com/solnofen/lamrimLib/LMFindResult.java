/*
 * One page of search results: the matching tokens starting at an offset, up to a limit that
 * defaults to 100, along with the total match count.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;

public class LMFindResult extends LMObj {
	public int        _offset = 0;
	public int        _limit = 100;
	public int        _total = 0;
	public ArrayList<LMToken> _token_list = new ArrayList<LMToken>();
	
	public LMFindResult() {
		_obj_type = TYPE_FIND_RESULT;
	}
	
	public void setOffset(int offset) {
		_offset = offset;
	}
	public int getOffset() {
		return _offset;
	}
	
	public void setLimit(int limit) {
		_limit = limit;
	}
	public int getLimit() {
		return _limit;
	}
	
	public void setTotal(int total) {
		_total = total;
	}
	public int getTotal() {
		return _total;
	}
	
	public void addToken(LMToken tk) {
		_token_list.add(tk);
	}
	
	/**
	 * Unlike getTotal, this counts only the tokens held in this result.
	 */
	public int  getTokenNum() {
		return _token_list.size();
	}
	
	public LMToken getToken(int idx) {
		return (idx < _token_list.size()) ? _token_list.get(idx) : null;
	}
}
