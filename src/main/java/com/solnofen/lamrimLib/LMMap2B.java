/*
 * Pairs two position spans, each with start and end segment, page, line and word indices, the
 * first prefixed _1 and the second _2.
 */
package com.solnofen.lamrimLib;

public class LMMap2B extends LMObj {
	public int idx;
	
	public int _1_seg_start_idx;
	public int _1_page_start_idx;
	public int _1_line_start_idx;
	public int _1_word_start_idx;
	
	public int _1_seg_end_idx;
	public int _1_page_end_idx;
	public int _1_line_end_idx;
	public int _1_word_end_idx;

	public int _2_seg_start_idx;
	public int _2_page_start_idx;
	public int _2_line_start_idx;
	public int _2_word_start_idx;
	
	public int _2_seg_end_idx;
	public int _2_page_end_idx;
	public int _2_line_end_idx;
	public int _2_word_end_idx;
	
	public LMMap2B() {
		_obj_type = LMObj.TYPE_MAP2B;
	}
	

}
