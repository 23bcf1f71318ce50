/*
 * Holds one word of text with an index, a type from the TYPE_ constants, a split count and a
 * symbol count; the text is set either directly or by decoding raw bytes, and getWords returns it.
 */
package com.solnofen.lamrimLib;

import java.io.UnsupportedEncodingException;

public class LMWord extends LMObj
{

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_REMARK = 1;
    public static final int TYPE_EXTRA_O = 2;
    public static final int TYPE_EXTRA_L = 3;
    public static final int TYPE_EXTRA_L2 = 4;
    public static final int TYPE_EXTRA_D = 5;


    public int _idx;
    public int _type;
    public int _split_num;
    public int _sym_num;
    public String _text;

    public LMWord()
    {
        _idx = 0;
        _type = TYPE_NORMAL;
        // The split count starts at 1, unlike the other numbers, which start at 0.
        _split_num = 1;
        _sym_num = 0;
        _text = null;

        _obj_type = TYPE_WORD;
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
    setExtraType(int type)
    {
        _type = type;
    }

    public int
    getExtraType()
    {
        return _type;
    }

    public void
    setSplitNum(int split_num)
    {
        _split_num = split_num;
    }

    public int
    getSplitNum()
    {
        return _split_num;
    }


    public void
    setText(String text)
    {
        _text = text;
    }

    public void
    setTextByByte(byte[] wb)
    {
        try
        {
            // Two bytes make one character, low byte first, so 4 bytes give a 2-character string;
            // an odd trailing byte is decoded as a replacement character.
            _text = new String(wb, "UTF-16LE");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

    }

    public String
    getWords()
    {
        return _text;
    }

}
