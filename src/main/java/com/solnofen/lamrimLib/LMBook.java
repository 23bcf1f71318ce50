/*
 * Book handle backed by a native library; the static block loads the log and lmbook libraries when
 * the class is initialized, before any native method can run. Static methods open books,
 * dictionaries and maps by path, and return segments, pages, catalogs and mapping objects
 * addressed by book, segment, page and line indices. The instance getSegment passes this book's
 * idx, so its callers need only the segment index.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;

public class LMBook extends LMObj {
	static {
		System.loadLibrary("log");
		System.loadLibrary("lmbook");
	}
	
	public LMBook() {
		_obj_type = TYPE_BOOK;
	}

	public int idx;
	public int type;
	public String name;
	public String author;
	public String lang;
	public int level;
	public int catalog_num;
	public int seg_num;
	public int first_line_indent;
	public boolean sym_not_word;
	public int _max_txt_num = 0;
	public int _max_line_num = 0;
	
	public static native LMBook openBook(String path);
	public static native LMBook openDict(String path);
	public static native LMBook openMap(String path);
	
	public static native LMSegment openSegment(int bidx, int sidx);
	public LMSegment getSegment(int sidx) {
		return openSegment(idx, sidx);
	}
	public static LMSegment getSegment(int bidx, int sidx) {
		return openSegment(bidx, sidx);
	}
	
	public static native LMPage openPage(int bidx, int sidx, int pidx);
	public static LMPage getPage(int bidx, int sidx, int pidx) {
		return openPage(bidx, sidx, pidx);
	}
	
	public static native LMCatalog openCatalog(int bidx, int catalog_idx);
	public static LMCatalog getCatalog(int bidx, int catalog_idx) {
		return openCatalog(bidx, catalog_idx);
	}
	
	public static native LMExplanation getExplanation(int bidx, long expl_idx);
	public static native LMMap2A getMap2A(int bidx, int a_idx);
	public static native LMMap2B getMap2B(int bi, int b_idx);
	
	/**
	 * Searches a dictionary book by key, with offset and limit paging the matches into an
	 * LMFindResult.
	 */
	public static native LMFindResult dictFind(int bi, String str_key, int offset, int limit);
	
	public static native ArrayList<LMMap2A> findMap2As(int bi, int si, int pi, int li);
	public static native ArrayList<LMMap2B> findMap2Bs(int bi, int si, int pi, int li);
	public static native ArrayList<LMMap2B> findRevMap2Bs(int bi, int si, int pi, int li);
}
