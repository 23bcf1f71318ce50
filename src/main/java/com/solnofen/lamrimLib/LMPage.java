/*
 * Page holding its lines, counts of lines by kind, and a map from long ids to item objects for
 * lookup.
 */
package com.solnofen.lamrimLib;

import java.util.ArrayList;
import java.util.HashMap;

public class LMPage extends LMObj {
    public int        _idx = 0;
    public int        _line_num = 0;
    public int        _head_num = 0;
    public int        _bold_num = 0;
    public int        _note_num = 0;
    public int        _tbl_num = 0;
    public ArrayList<LMLine>   _lines = new ArrayList<LMLine>();

    public int         _max_txt_num = 0;
    public int         _max_line_num = 0;
    // Item maps object:
    public HashMap<Long, Object> _item_maps = new HashMap<Long, Object>();
    
    public LMPage() {
        _obj_type = TYPE_PAGE;
    }
    
    public void setIdx(int idx) {
        _idx = idx;
    }
    public int getIdx() {
        return _idx;
    }
    
    public void addLine(LMLine line) {
        if (line != null)
            _lines.add(line);
    }
    
    /**
     * Returns the stored count, which addLine does not update, rather than the size of the lines
     * list.
     */
    public int getLineNum() {
        return _line_num;
    }
    
    /**
     * Returns null for an index past the end; a negative index throws from ArrayList.get.
     */
    public LMLine getLine(int idx) {
        return (idx < _lines.size()) ? _lines.get(idx) : null;
    }
    
    public void addItemMap(long id, Object item_obj) {
        _item_maps.put(id, item_obj);
    }

    /**
     * Returns null both for an unknown id and for an id mapped to null, because containsKey guards
     * the get.
     */
    public Object findItem(long id) {
        Object item = null;
        if (_item_maps.containsKey(id)) {
            item = _item_maps.get(id);
        }
        return item;
    }
 }
