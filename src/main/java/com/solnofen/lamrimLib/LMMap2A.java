/*
 * Links a span of book positions, each end given as segment, page, line and word indices, to start
 * and end file names with hour, minute and second.
 */
package com.solnofen.lamrimLib;

public class LMMap2A extends LMObj {
	public int idx;
	public String start_fname;
	public String end_fname;
	public int start_hh;
	public int start_mm;
	public int start_ss;
	public int end_hh;
	public int end_mm;
	public int end_ss;
	
	public int _1_seg_start_idx;
	public int _1_page_start_idx;
	public int _1_line_start_idx;
	public int _1_word_start_idx;
	
	public int _1_seg_end_idx;
	public int _1_page_end_idx;
	public int _1_line_end_idx;
	public int _1_word_end_idx;
	
	public LMMap2A() {
		_obj_type = LMObj.TYPE_MAP2A;
	}
	
	/**
	 * Joins the name and the time with no zero padding, so hour 1, minute 5 and second 9 render as
	 * 1:5:9.
	 */
	public String getAStartString() {
		String ss = start_fname + " " + 
				start_hh + ":" + start_mm + ":" + start_ss;
		return ss;
	}
	
	public String getAEndString() {
		String es = end_fname + " " + 
				end_hh + ":" + end_mm + ":" + end_ss;
		return es;
	}
	
	public String getAString() {
		String s = getAStartString();
		s += " - " + getAEndString();
		return s;
	}
	
}
