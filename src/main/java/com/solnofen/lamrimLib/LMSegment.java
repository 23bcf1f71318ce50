/*
 * Plain record for one segment of text: an index, a name, a type taken from the three TYPE_
 * constants and a page number, each with a getter and setter, plus two count limits; the
 * constructor sets every number to zero and the type to content.
 */
package com.solnofen.lamrimLib;

public class LMSegment extends LMObj
{
    public static int TYPE_CONTENT = 0;
    public static int TYPE_INDEX = 1;
    public static int TYPE_PREFACE = 2;

    public int _idx;
    public String _name;
    public int _type;
    public int _page_num;
    /**
     * These two limits have no accessors in this class and stay zero until the public fields are
     * assigned.
     */
    public int _max_txt_num;
    public int _max_line_num;

    public LMSegment()
    {
        _idx = 0;
        _type = TYPE_CONTENT;
        _page_num = 0;
        _max_txt_num = 0;
        _max_line_num = 0;

        // Subclass tag. _name stays null until setName is called.
        _obj_type = TYPE_SEGMENT;

    }

    public void
    setIdx(int idx)
    {
        _idx = idx;
    }

    public int
    getIdx()
    {
        return _idx;
    }

    public void
    setName(String name)
    {
        _name = name;
    }

    public String
    getName()
    {
        return _name;
    }

    public void
    setType(int type)
    {
        _type = type;
    }

    public int
    getType()
    {
        return _type;
    }

    public void
    setPageNum(int page_num)
    {
        _page_num = page_num;
    }

    public int
    getPageNum()
    {
        return _page_num;
    }




}
