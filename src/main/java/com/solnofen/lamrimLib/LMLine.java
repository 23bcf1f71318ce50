/*
 * Line of text with a type code, a target segment, page and line for a link, and its words held in
 * one Object field. setWord stores a single object, while addWord turns a null field into an
 * ArrayList and appends to it. getWords therefore works only once the field holds a list, and
 * getWord returns whichever form was stored.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;

public class LMLine extends LMObj {
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEAD = 1;
    public static final int TYPE_BOLD = 2;
    public static final int TYPE_BEGIN = 3;
    public static final int TYPE_NOTE = 4;
    public static final int TYPE_GUIDELINE = 5;
    public static final int TYPE_TABLE = 7;
    public static final int TYPE_GRAPHIC = 8;
    
    public int        _idx = 0;
    public int        _type = TYPE_NORMAL;
    /**
     * Stored count, not derived from the words held; addWord does not change it.
     */
    public int        _word_num;
    /**
     * One word object, an ArrayList of them, or null; calling addWord after setWord has stored a
     * non-list object throws ClassCastException.
     */
    public Object     _word_or_words;
    public boolean    _has_link = false;
    public int        _lseg_idx = 0;
    public int        _lpage_idx = 0;
    public int        _lline_idx = 0;

    public int		   _ex_width = 0;		//word extra block width size
    public int		   _ex_height = 0;		//word extra block height size
    
    public LMLine() {
        _obj_type = TYPE_LINE;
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
    
    public void setWordNum(int num) {
        _word_num = num;
    }
    public int getWordNum() {
        return _word_num;
    }
    
    public void setWord(Object w) {
        _word_or_words = w;
    }
    public Object getWord() {
        return _word_or_words;
    }
    
    @SuppressWarnings("unchecked")
    public void addWord(Object w) {
    	if (_word_or_words == null) {
    		_word_or_words = new ArrayList<Object>();
    	}
    	ArrayList<Object> words = (ArrayList<Object>)_word_or_words;
    	words.add(w);
    }
    @SuppressWarnings("unchecked")
	public ArrayList<Object> getWords() {
        return (ArrayList<Object>)_word_or_words;
    }
    
    /**
     * Overloaded: with an argument it sets the link flag, and without one it reads it.
     */
    public void hasLink(boolean has_link) {
        _has_link = has_link;
    }
    public boolean hasLink() {
        return _has_link;
    }
    
    public void setLinkSegIdx(int idx) {
        _lseg_idx = idx;
    }
    public int getLinkSegIdx() {
        return _lseg_idx;
    }
    
    public void setLinkPageIdx(int idx) {
        _lpage_idx = idx;
    }
    public int getLinkPageIdx() {
        return _lpage_idx;
    }
 
    public void setLinkLineIdx(int idx) {
        _lline_idx = idx;
    }
    public int getLinkLineIdx() {
        return _lline_idx;
    }
 }
