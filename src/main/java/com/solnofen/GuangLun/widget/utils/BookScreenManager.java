/*
 * Turns a page of lines and words into pixel rectangles on an Android screen and answers touch hit
 * tests against them. setScreenSize converts the dip constants to pixels and, through reSize and
 * calcWordSize, divides the screen into a normal grid (_n_blk), from which calcScaleWordSize
 * derives an enlarged grid (_b_blk) for the zoom factor. setPageLayout then walks the page's
 * lines, gives each a BookBlock with its own normal and big windows, and calls calcEle for every
 * word or table item; calcEle recurses into child items and records each placed object in two
 * maps. findObject, findObjectAddr and findEleBB read those maps, so they only answer after
 * setPageLayout, and setPageLayout only yields usable geometry after setScreenSize. In portrait,
 * lines are vertical columns filled from the right edge leftward with words running top to bottom;
 * in landscape, lines are rows filled from the top down with words running left to right.
 */
package com.solnofen.GuangLun.widget.utils;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.solnofen.lamrimLib.LMItem;
import com.solnofen.lamrimLib.LMLine;
import com.solnofen.lamrimLib.LMObj;
import com.solnofen.lamrimLib.LMPage;
import com.solnofen.lamrimLib.LMWord;

import java.util.ArrayList;
import java.util.HashMap;

public class BookScreenManager {

    public static final int SCREEN_PORTRAIT = 0;			//竖屏
    public static final int SCREEN_LANDSCAPE = 1;			//横屏
    /**
     * Style codes; of these only WORD_STYLE_SYMBOL is read here, compared against a line's type to
     * decide whether the line is indented.
     */
    public static final int WORD_STYLE_HEAD = 0x01;		//screen word style definition
    public static final int WORD_STYLE_NORMAL = 0x00;	//正文
    public static final int WORD_STYLE_BOLD = 0x02;		//粗体
    public static final int WORD_STYLE_SYMBOL = 0x03;	//标点符号
    public static final int WORD_SIZE_SMALL = 0x00;		//小字
    public static final int WORD_SIZE_NORMAL = 0x01;	//正常
    public static final int WORD_SIZE_BIG = 0x02;		//大字
    /**
     * Sizes in dip; setScreenSize converts them to pixels with the display density.
     */
    public static final int TOOL_BAR_SIZE = 42;
    public static final int PAGE_BORDER_DIP = 16;
    public static final int WORD_EXTRA_CIRCLE_LINE_DIP = 1;
    public static final int WORD_EXTRA_CIRCLE_RADIUS_DIP = 2;
    /**
     * Minimum line and word counts. The constructor raises each one to the caller's default when
     * that is larger, so they never fall below 10 and 20.
     */
    public int PAGE_LINE_NUM = 10;
    public int LINE_WORD_NUM = 20;
    /**
     * Marker radius and stroke width in pixels; they hold the raw dip values until setScreenSize
     * rescales them by the density.
     */
    public int WORD_EXTRA_CIRCLE_RADIUS = WORD_EXTRA_CIRCLE_RADIUS_DIP;
    public int WORD_EXTRA_CIRCLE_LINE = WORD_EXTRA_CIRCLE_LINE_DIP;
    /**
     * Line and word counts that actually divide the screen. The constructor keeps them at or above
     * PAGE_LINE_NUM and LINE_WORD_NUM, but setScreenLineWord stores whatever it is given.
     */
    private int _page_line_num;
    private int _page_word_num;
    private int _screen_type = SCREEN_PORTRAIT;
    /**
     * When true, a word's symbol count (_sym_num) is subtracted from its text length before its
     * grid cells are counted.
     */
    private boolean _sym_not_word = true;
    private int _screen_width = 0;
    private int _screen_height = 0;
    /**
     * Grid cells reserved before the first word of every line; calcWordSize adds it to the
     * per-line cell count, and setPageLayout skips past it when it places the first word.
     */
    private int _extra_up_word_num = 1;
    private int _extra_down_word_num = 0;
    /**
     * Extra cells of offset applied to lines whose type equals WORD_STYLE_SYMBOL.
     */
    private int _indent_no = 0;
    /**
     * Zoom factor for the big block, kept within 1.0 to 2.5 by calcScaleWordSize; above 1.0 the
     * hit-test helpers measure against the big block instead of the normal one.
     */
    private double _scale = 1.0;
    /**
     * Whole-screen grid at normal size and its scaled counterpart; every line block starts out as
     * a copy of these two.
     */
    private ScrBlk _n_blk = new ScrBlk();
    private ScrBlk _b_blk = new ScrBlk();
    /**
     * Pixel sizes derived from dip; they stay 0 until the first effective setScreenSize.
     */
    private int _toolbar_size = 0;
    private int _page_no_size = 0;
    private int _page_border_size = 0;
    /**
     * Glyph sizes in pixels for normal and big text; each note size is 60 percent of its word
     * size, rounded down by integer division.
     */
    private int _word_size;
    private int _big_word_size;
    private int _word_note_size;
    private int _big_word_note_size;
    private Context _cxt = null;
    /**
     * Line blocks in page order, rebuilt by each setPageLayout.
     */
    private ArrayList<BookBlock> _pageblocks = new ArrayList<BookBlock>();
    /**
     * Maps an object's _it_addr to the block it was laid out in.
     */
    private HashMap<Long, BookBlock> _ele_bb_hash = new HashMap<Long, BookBlock>();
    /**
     * Maps one cell of the normal grid, encoded as a single integer, to the _it_addr of the object
     * covering it; a later placement in the same cell overwrites the earlier one.
     */
    private HashMap<Integer, Long> _obj_xy_map = new HashMap<Integer, Long>();

    /**
     * Only stores counts and options; no pixel geometry exists until setScreenSize is called.
     * Example: def_line_num 8 leaves PAGE_LINE_NUM at 10 and _page_line_num becomes 10, while 12
     * raises both to 12.
     */
    public BookScreenManager(Context cxt, int def_line_num, int def_word_num, boolean sym_not_word, int indent_no) {
        _cxt = cxt;

        PAGE_LINE_NUM = (def_line_num > PAGE_LINE_NUM) ? def_line_num : PAGE_LINE_NUM;
        LINE_WORD_NUM = (def_word_num > LINE_WORD_NUM) ? def_word_num : LINE_WORD_NUM;

        _page_line_num = def_line_num;
        _page_word_num = def_word_num;
        if (_page_line_num < PAGE_LINE_NUM) _page_line_num = PAGE_LINE_NUM;
        if (_page_word_num < LINE_WORD_NUM) _page_word_num = LINE_WORD_NUM;


        _sym_not_word = sym_not_word;
        _indent_no = indent_no;
    }

    /**
     * Recomputes pixel sizes only when the size differs from the stored one. Because the stored
     * size starts at 0 by 0, a first call with (0, 0) does nothing. A width greater than the
     * height selects landscape; equal sides select portrait. Blocks already built by setPageLayout
     * are left as they are, so the page has to be laid out again after a resize.
     */
    public void setScreenSize(int w, int h) {
        if (w != _screen_width || h != _screen_height) {
            DisplayMetrics outMetrics = _cxt.getResources().getDisplayMetrics();
            _screen_width = w;
            _screen_height = h;
            if (_screen_width > _screen_height) _screen_type = SCREEN_LANDSCAPE;
            else _screen_type = SCREEN_PORTRAIT;
            // Example: at density 2.0 the border is 16 * 2 = 32 pixels and the toolbar is 42 * 2
            // = 84 pixels, rounded to the nearest pixel.
            _page_border_size = (int) (PAGE_BORDER_DIP * outMetrics.density + 0.5f);
            _toolbar_size = (int) (TOOL_BAR_SIZE * outMetrics.density + 0.5f);
            // The page-number area uses the same dip size as the page border.
            _page_no_size = (int) (PAGE_BORDER_DIP * outMetrics.density + 0.5f);
            WORD_EXTRA_CIRCLE_RADIUS = (int) (WORD_EXTRA_CIRCLE_RADIUS_DIP * outMetrics.density + 0.5f);
            WORD_EXTRA_CIRCLE_LINE = (int) (WORD_EXTRA_CIRCLE_LINE_DIP * outMetrics.density + 0.5f);
            reSize(outMetrics);
        }
    }

    /**
     * Only rebuilds the big block from the current normal block. A value outside 1.0 to 2.5 is
     * stored first and then clamped by calcScaleWordSize.
     */
    public void setScreenScale(double sc) {
        if (_scale != sc) {
            _scale = sc;
            calcScaleWordSize();
        }
    }

    /**
     * Unlike the constructor, this accepts any counts, including ones below the minimums. The
     * counts become divisors in calcWordSize, so they must be positive.
     */
    public void setScreenLineWord(int l, int w) {
        if (_page_line_num != l || _page_word_num != w) {
            _page_line_num = l;
            _page_word_num = w;
            DisplayMetrics outMetrics = _cxt.getResources().getDisplayMetrics();
            reSize(outMetrics);
        }
    }

    /**
     * Rebuilds the layout from scratch: all three collections are cleared first, so a null or
     * empty page leaves nothing to hit-test. Each line block takes the line's _ex_width as the
     * number of grid columns (portrait) or rows (landscape) it spans, and _ex_height as its word
     * count.
     */
    public void setPageLayout(LMPage page) {
        _pageblocks.clear();
        _ele_bb_hash.clear();
        _obj_xy_map.clear();
        if (page != null) {
            ArrayList<LMLine> lines = page._lines;
            if (lines != null && lines.size() > 0) {
                BookBlock lb = null;
                for (int i = 0; i < lines.size(); i++) {
                    LMLine line = lines.get(i);
                    BookBlock b = new BookBlock(line, null);
                    b._nsblk.copy(_n_blk);
                    b._bsblk.copy(_b_blk);
                    b._idx = line._idx;
                    b._line_num = line._ex_width;
                    b._word_num = line._ex_height;
                    // The big copy keeps no border of its own; the outer border is applied instead
                    // when its window is placed below.
                    b._bsblk._ud_space = 0;
                    b._bsblk._lr_space = 0;
                    if (_screen_type == SCREEN_PORTRAIT) {
                        int x_w = b._line_num * _n_blk._grid_x_width;
                        // The first line ends at the page's right border, and each later line ends
                        // at the left edge of the line before it. Example: right 1080, border 32,
                        // column width 101; a line spanning 2 columns gets right 1048 and left
                        // 846, and the next line ends at 846.
                        int x_o = (lb == null) ? _n_blk._wnd.right - _n_blk._lr_space : lb._nsblk._wnd.left;
                        b._nsblk._wnd.left = x_o - x_w;
                        b._nsblk._wnd.right = x_o;
                        // Top and bottom are inset by the page border, so every column spans the
                        // full text height.
                        b._nsblk._wnd.top = _n_blk._wnd.top + _n_blk._ud_space;
                        b._nsblk._wnd.bottom = _n_blk._wnd.bottom - _n_blk._ud_space;
                        // The borders are now folded into the window edges, so clearing them makes
                        // later offsets taken from this block start right at the window edge.
                        b._nsblk._ud_space = 0;
                        b._nsblk._lr_space = 0;
                        int bx_w = b._line_num * _b_blk._grid_x_width;
                        int b_o = (lb == null) ? _b_blk._wnd.right - _b_blk._lr_space : lb._bsblk._wnd.left;
                        b._bsblk._wnd.left = b_o - bx_w;
                        b._bsblk._wnd.right = b_o;
                        b._bsblk._wnd.top = _b_blk._wnd.top + _b_blk._ud_space;
                        b._bsblk._wnd.bottom = _b_blk._wnd.bottom - _b_blk._ud_space;
                    } else {
                        int y_w = b._line_num * _n_blk._grid_y_width;
                        // Landscape stacks lines downward: the first starts at the top border,
                        // each later one at the bottom of the previous line, and each spans the
                        // width between the side borders.
                        int y_o = (lb == null) ? _n_blk._wnd.top + _n_blk._ud_space : lb._nsblk._wnd.bottom;
                        b._nsblk._wnd.top = y_o;
                        b._nsblk._wnd.bottom = y_o + y_w;
                        b._nsblk._wnd.left = _n_blk._wnd.left + _n_blk._lr_space;
                        b._nsblk._wnd.right = _n_blk._wnd.right - _n_blk._lr_space;
                        b._nsblk._ud_space = 0;
                        b._nsblk._lr_space = 0;
                        int by_w = b._line_num * _b_blk._grid_y_width;
                        int b_o = (lb == null) ? _b_blk._wnd.top + _b_blk._ud_space : lb._bsblk._wnd.bottom;
                        b._bsblk._wnd.top = b_o;
                        b._bsblk._wnd.bottom = b_o + by_w;
                        b._bsblk._wnd.left = _b_blk._wnd.left + _b_blk._lr_space;
                        b._bsblk._wnd.right = _b_blk._wnd.right - _b_blk._lr_space;
                    }

                    _pageblocks.add(b);
                    lb = b;

                    int snx, sny, sbx, sby;
                    int noe = line.getWordNum();
                    int te = line.getType();

                    int indent = 0;
                    // Only lines whose type equals WORD_STYLE_SYMBOL start _indent_no cells
                    // further along.
                    if (te == WORD_STYLE_SYMBOL) indent = _indent_no;


                    // Lines with no words still get a block, but no word placement. The start
                    // point is the line's leading corner (top-right in portrait, top-left in
                    // landscape), moved past the reserved cells and any indent. Example: portrait,
                    // window top 32, row height 88, one reserved cell and no indent gives sny 120.
                    if (noe > 0) {
                        if (_screen_type == SCREEN_PORTRAIT) {
                            snx = b._nsblk._wnd.right - b._nsblk._lr_space;
                            sny = b._nsblk._wnd.top + b._nsblk._ud_space + b._nsblk._grid_y_width * _extra_up_word_num + b._nsblk._grid_y_width * indent;
                            sbx = b._bsblk._wnd.right - b._bsblk._lr_space;
                            sby = b._bsblk._wnd.top + b._bsblk._ud_space + b._bsblk._grid_y_width * _extra_up_word_num + b._bsblk._grid_y_width * indent;
                        } else {
                            snx = b._nsblk._wnd.left + b._nsblk._lr_space + b._nsblk._grid_x_width * _extra_up_word_num + b._nsblk._grid_x_width * indent;
                            sny = b._nsblk._wnd.top + b._nsblk._ud_space;
                            sbx = b._bsblk._wnd.left + b._bsblk._lr_space + b._bsblk._grid_x_width * _extra_up_word_num + b._bsblk._grid_x_width * indent;
                            sby = b._bsblk._wnd.top + b._bsblk._ud_space;
                        }
                        // A single word is fetched with getWord rather than from the list.
                        if (noe == 1) {
                            calcEle((LMObj) line.getWord(), te, b, snx, sny, sbx, sby);
                        } else {
                            ArrayList<Object> objs = line.getWords();
                            for (int j = 0; j < noe; j++) {
                                LMObj obj = (LMObj) objs.get(j);
                                BookBlock ebb = calcEle(obj, te, b, snx, sny, sbx, sby);
                                // Table items sit side by side across the line. The next item
                                // begins at the far edge of the previous one (its left in
                                // portrait, its bottom in landscape), back at the line's first
                                // word row.
                                if (te == LMLine.TYPE_TABLE) {
                                    if (_screen_type == SCREEN_PORTRAIT) {
                                        snx = ebb._nsblk._wnd.left;
                                        sny = b._nsblk._wnd.top + b._nsblk._ud_space + b._nsblk._grid_y_width * _extra_up_word_num;
                                        sbx = ebb._bsblk._wnd.left;
                                        sby = b._bsblk._wnd.top + b._bsblk._ud_space + b._bsblk._grid_y_width * _extra_up_word_num;


                                    } else {
                                        snx = b._nsblk._wnd.left + b._nsblk._lr_space + b._nsblk._grid_x_width * _extra_up_word_num;
                                        sny = ebb._nsblk._wnd.bottom;
                                        sbx = b._bsblk._wnd.left + b._bsblk._lr_space + b._bsblk._grid_x_width * _extra_up_word_num;
                                        sby = ebb._bsblk._wnd.bottom;
                                    }
                                } else {
                                    // Ordinary words follow one another along the line. Portrait
                                    // moves down from the bottom of the previous word and
                                    // landscape moves right from its right edge, while the cross
                                    // coordinate is reset to the line's edge.
                                    if (_screen_type == SCREEN_PORTRAIT) {
                                        snx = b._nsblk._wnd.right;
                                        sny = ebb._nsblk._wnd.bottom;
                                        sbx = b._bsblk._wnd.right;
                                        sby = ebb._bsblk._wnd.bottom;
                                    } else {
                                        snx = ebb._nsblk._wnd.right;
                                        sny = b._nsblk._wnd.top;
                                        sbx = ebb._bsblk._wnd.right;
                                        sby = b._bsblk._wnd.top;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }


    /*******************calculate the word_layout******************************/

    private BookBlock calcEle(LMObj obj, int te, BookBlock lbb, // the line book block
                              int snx, int sny, int sbx, int sby) // start coordinates nx ny:new style word ; b : big style word
    {
        // Places one object from the given start corner in both the normal (snx, sny) and big
        // (sbx, sby) geometry and returns its block; the caller takes its next start point from
        // the returned window. Table lines expect LMItem objects and other lines expect LMWord
        // objects. Any other object comes back as an unchanged copy of the line block and is not
        // mapped. Each branch fills the normal and big halves the same way, differing only in
        // which grid widths and glyph sizes it scales.
        BookBlock ebb = new BookBlock(obj, lbb);
        ebb.copy(lbb);
        int w_s = _word_size;
        int bw_s = _big_word_size;
        // Table lines: only an LMItem gets its own geometry.
        if (te == LMLine.TYPE_TABLE) //big
        {
            if (obj instanceof LMItem) //item
            {
                LMItem t = (LMItem) obj;        //word
                ebb._idx = t._idx;
                int wn = 0;
                int ln = 0;
                LMWord w = t.getWord();
                LMWord n = null;
                if (w != null) {
                    int sn = 0;        //split no
                    int sw = 0;        //split word  no
                    sn = w._split_num;
                    sw = w._text.length();
                    if (_sym_not_word) sw -= w._sym_num;
                    wn = sw / sn;
                    if (sw % sn != 0) wn++;
                    // Each split adds one sub-line, so the item's sub-line count is the word's
                    // split count plus the note's.
                    ln += sn;
                }
                n = t.getNote();
                if (n != null) {
                    int sn = 0;        //split no
                    int sw = 0;        //split word  no
                    sn = n._split_num;
                    sw = n._text.length();
                    if (_sym_not_word) sw -= n._sym_num;
                    int nn = sw / sn;
                    if (sw % sn != 0) nn++;
                    ln += sn;
                }

                if (ln <= 0) ln = 1;
                // The row count actually used comes from the item's own height plus its top and
                // bottom extras, replacing the value computed from the text above; like the
                // sub-line count, it is forced to at least 1.
                wn = (t._self_height + t._ex_top + t._ex_bottom);
                if (wn <= 0) wn = 1;
                ebb._word_num = wn;
                ebb._line_num = ln;
                if (_screen_type == SCREEN_PORTRAIT) {
                    // Portrait item: ln sub-columns and wn rows, sized at 60 percent of the line's
                    // grid cells, with the note glyph centred in each cell. Example: cells 101 by
                    // 88, ln 2, wn 3, note size 48 give l_w 121, w_x 60, w_h 158, w_y 52, lf_s 6,
                    // ud_s 2.
                    int l_w = lbb._nsblk._grid_x_width * ln * 6 / 10;
                    int w_h = lbb._nsblk._grid_y_width * wn * 6 / 10;
                    int w_x = l_w / ln;
                    int w_y = w_h / wn;
                    int ud_s = (w_y - _word_note_size) / 2;
                    int lf_s = (w_x - _word_note_size) / 2;

                    ebb._nsblk._w_s = _word_note_size;
                    ebb._nsblk._wnd.top = sny;
                    ebb._nsblk._wnd.right = snx;
                    ebb._nsblk._wnd.left = ebb._nsblk._wnd.right - l_w;
                    // The window is one grid row taller than the cells it holds, and half a row is
                    // recorded as _ud_space.
                    ebb._nsblk._wnd.bottom = ebb._nsblk._wnd.top + w_h + lbb._nsblk._grid_y_width * 1;
                    ebb._nsblk._lr_space = 0;
                    ebb._nsblk._ud_space = lbb._nsblk._grid_y_width / 2;
                    ebb._nsblk._grid_x_num = ln;
                    ebb._nsblk._grid_y_num = wn;
                    ebb._nsblk._grid_x_width = w_x;
                    ebb._nsblk._grid_y_width = w_y;
                    ebb._nsblk._w_lr_space = lf_s;
                    ebb._nsblk._w_ud_space = ud_s;

                    l_w = lbb._bsblk._grid_x_width * ln * 6 / 10;
                    w_h = lbb._bsblk._grid_y_width * wn * 6 / 10;
                    w_x = l_w / ln;
                    w_y = w_h / wn;
                    ud_s = (w_y - _big_word_note_size) / 2;
                    lf_s = (w_x - _big_word_note_size) / 2;

                    ebb._bsblk._w_s = _big_word_note_size;
                    ebb._bsblk._wnd.top = sby;
                    ebb._bsblk._wnd.right = sbx;
                    ebb._bsblk._wnd.left = ebb._bsblk._wnd.right - l_w;
                    ebb._bsblk._wnd.bottom = ebb._bsblk._wnd.top + w_h + lbb._bsblk._grid_y_width * 1;
                    ebb._bsblk._lr_space = 0;
                    ebb._bsblk._ud_space = lbb._bsblk._grid_y_width / 2;
                    ebb._bsblk._grid_x_num = ln;
                    ebb._bsblk._grid_y_num = wn;
                    ebb._bsblk._grid_x_width = w_x;
                    ebb._bsblk._grid_y_width = w_y;
                    ebb._bsblk._w_lr_space = lf_s;
                    ebb._bsblk._w_ud_space = ud_s;
                } else {
                    // Landscape is the same arrangement turned: sub-lines stack downward using the
                    // row height, the cells run rightward, one extra grid cell is added to the
                    // width, and half a cell is recorded as _lr_space.
                    int l_w = lbb._nsblk._grid_y_width * ln * 6 / 10;
                    int w_h = lbb._nsblk._grid_x_width * wn * 6 / 10;
                    int w_y = l_w / ln;
                    int w_x = w_h / wn;
                    int ud_s = (w_y - _word_note_size) / 2;
                    int lf_s = (w_x - _word_note_size) / 2;

                    ebb._nsblk._w_s = _word_note_size;
                    ebb._nsblk._wnd.top = sny;
                    ebb._nsblk._wnd.left = snx;
                    ebb._nsblk._wnd.right = ebb._nsblk._wnd.left + w_h + lbb._nsblk._grid_x_width * 1;
                    ebb._nsblk._wnd.bottom = ebb._nsblk._wnd.top + l_w;
                    ebb._nsblk._lr_space = lbb._nsblk._grid_x_width / 2;
                    ebb._nsblk._ud_space = 0;
                    ebb._nsblk._grid_x_num = wn;
                    ebb._nsblk._grid_y_num = ln;
                    ebb._nsblk._grid_x_width = w_x;
                    ebb._nsblk._grid_y_width = w_y;
                    ebb._nsblk._w_lr_space = lf_s;
                    ebb._nsblk._w_ud_space = ud_s;


                    l_w = lbb._bsblk._grid_y_width * ln * 6 / 10;
                    w_h = lbb._bsblk._grid_x_width * wn * 6 / 10;
                    w_y = l_w / ln;
                    w_x = w_h / wn;
                    ud_s = (w_y - _big_word_note_size) / 2;
                    lf_s = (w_x - _big_word_note_size) / 2;

                    ebb._bsblk._w_s = _big_word_note_size;
                    ebb._bsblk._wnd.top = sby;
                    ebb._bsblk._wnd.left = sbx;
                    ebb._bsblk._wnd.right = ebb._bsblk._wnd.left + w_h + lbb._bsblk._grid_x_width * 1;
                    ebb._bsblk._wnd.bottom = ebb._bsblk._wnd.top + l_w;
                    ebb._bsblk._lr_space = lbb._bsblk._grid_x_width / 2;
                    ebb._bsblk._ud_space = 0;
                    ebb._bsblk._grid_x_num = wn;
                    ebb._bsblk._grid_y_num = ln;
                    ebb._bsblk._grid_x_width = w_x;
                    ebb._bsblk._grid_y_width = w_y;
                    ebb._bsblk._w_lr_space = lf_s;
                    ebb._bsblk._w_ud_space = ud_s;
                }

                //child
                //next layer
                int ct_num = t._child_num;
                // An item with children registers itself with tbb, which is filled from ebb before
                // any child is merged into ebb. Children are placed one after another next to the
                // item. Portrait starts below the item at its right edge and moves left by each
                // child's width; landscape starts to the right of the item at its top and moves
                // down by each child's height.
                if (ct_num > 0) // have sub item
                {
                    int cnx, cny, cbx, cby;
                    BookBlock tbb = new BookBlock(obj, lbb); // item layer
                    tbb.copy(ebb);
                    addMap(obj, tbb);
                    if (_screen_type == SCREEN_PORTRAIT) {
                        cnx = tbb._nsblk._wnd.right;
                        cny = tbb._nsblk._wnd.bottom;
                        cbx = tbb._bsblk._wnd.right;
                        cby = tbb._bsblk._wnd.bottom;
                    } else {
                        cnx = tbb._nsblk._wnd.right;
                        cny = tbb._nsblk._wnd.top;
                        cbx = tbb._bsblk._wnd.right;
                        cby = tbb._bsblk._wnd.top;
                    }
                    ArrayList<LMItem> cts = t._childs;
                    for (int k = 0; k < ct_num; k++) {
                        LMItem ct = cts.get(k);
                        int pn = ct.getParentNum();
                        // a child with several parents is laid out only under its first parent
                        if (pn > 1 && t._it_addr != ct.getParents().get(0).longValue()) continue;
                        // Children are laid out against the line block lbb, not against the item,
                        // so their cell sizes come from the line's grid.
                        BookBlock cbb = calcEle(ct, te, lbb, cnx, cny, cbx, cby);
                        if (_screen_type == SCREEN_PORTRAIT) {
                            cnx = cbb._nsblk._wnd.left;
                            cbx = cbb._bsblk._wnd.left;
                        } else {
                            cny = cbb._nsblk._wnd.bottom;
                            cby = cbb._bsblk._wnd.bottom;
                        }
                        // ebb is combined with each child's block through BookBlock.or. Because
                        // ebb is what gets returned, the caller's next start point comes from the
                        // combined block.
                        ebb.or(cbb);
                    }
                } else {
                    // A leaf item is registered with its own block.
                    addMap(obj, ebb);
                }
            }

        } else //normal
        {
            // Other lines: only an LMWord gets its own geometry.
            if (obj instanceof LMWord) //word
            {
                LMWord w = (LMWord) obj;
                int wn = 0;
                int sn = 0;        //split no
                int sw = 0;        //split word  no
                ebb._line_num = 1;
                ebb._idx = w._idx;
                sn = w._split_num;
                // The split count is forced to at least 1 before it is used as a divisor.
                if (sn <= 0) sn = 1;
                sw = w._text.length();
                if (_sym_not_word) sw -= w._sym_num;
                // The number of rows needed is the length divided by the split count, rounded up.
                // Example: 7 characters with 1 symbol and _sym_not_word gives 6; a split of 2 then
                // gives 3 rows, and a split of 4 gives 2.
                wn = sw / sn;
                if (sw % sn != 0) wn++;

                // Split words and note lines use the note glyph size and 60 percent of the normal
                // column length.
                if (sn > 1 || te == LMLine.TYPE_NOTE) {
                    w_s = _word_note_size;
                    bw_s = _big_word_note_size;
                }

                // The row count is forced to at least 1 before it is used as a divisor below.
                if (wn <= 0) wn = 1;
                ebb._word_num = wn;
                ebb._line_num = sn;
                // Portrait word: one grid column divided into sn sub-columns, wn rows tall.
                // Example: cells 101 by 88, sn 2, wn 3, note size 48: w_h 264 shrinks to 158,
                // giving w_x 50, w_y 52, lf_s 1, ud_s 2. With sn 1 on a normal line and glyph 80,
                // the cells stay 101 by 88 with spacing 10 and 4.
                if (_screen_type == SCREEN_PORTRAIT) {
                    int l_w = lbb._nsblk._grid_x_width;
                    int w_h = lbb._nsblk._grid_y_width * wn;
                    if (sn > 1 || te == LMLine.TYPE_NOTE) w_h = w_h * 6 / 10;
                    int w_x = l_w / sn;
                    int w_y = w_h / wn;
                    int ud_s = (w_y - w_s) / 2;
                    int lf_s = (w_x - w_s) / 2;

                    ebb._nsblk._w_s = w_s;
                    ebb._nsblk._wnd.top = sny;
                    ebb._nsblk._wnd.right = snx;
                    ebb._nsblk._wnd.left = ebb._nsblk._wnd.right - l_w;
                    ebb._nsblk._wnd.bottom = ebb._nsblk._wnd.top + w_h;
                    ebb._nsblk._lr_space = 0;
                    ebb._nsblk._ud_space = 0;
                    ebb._nsblk._grid_x_num = sn;
                    ebb._nsblk._grid_y_num = wn;
                    ebb._nsblk._grid_x_width = w_x;
                    ebb._nsblk._grid_y_width = w_y;
                    ebb._nsblk._w_lr_space = lf_s;
                    ebb._nsblk._w_ud_space = ud_s;

                    l_w = lbb._bsblk._grid_x_width;
                    w_h = lbb._bsblk._grid_y_width * wn;
                    if (sn > 1 || te == LMLine.TYPE_NOTE) w_h = w_h * 6 / 10;
                    w_x = l_w / sn;
                    w_y = w_h / wn;
                    ud_s = (w_y - bw_s) / 2;
                    lf_s = (w_x - bw_s) / 2;

                    ebb._bsblk._w_s = bw_s;
                    ebb._bsblk._wnd.top = sby;
                    ebb._bsblk._wnd.right = sbx;
                    ebb._bsblk._wnd.left = ebb._bsblk._wnd.right - l_w;
                    ebb._bsblk._wnd.bottom = ebb._bsblk._wnd.top + w_h;
                    ebb._bsblk._lr_space = 0;
                    ebb._bsblk._ud_space = 0;
                    ebb._bsblk._grid_x_num = sn;
                    ebb._bsblk._grid_y_num = wn;
                    ebb._bsblk._grid_x_width = w_x;
                    ebb._bsblk._grid_y_width = w_y;
                    ebb._bsblk._w_lr_space = lf_s;
                    ebb._bsblk._w_ud_space = ud_s;
                } else {
                    // Landscape word: one grid row divided into sn sub-rows, with its wn cells
                    // running rightward from snx.
                    int l_w = lbb._nsblk._grid_y_width;
                    int w_h = lbb._nsblk._grid_x_width * wn;
                    if (sn > 1 || te == LMLine.TYPE_NOTE) w_h = w_h * 6 / 10;
                    int w_y = l_w / sn;
                    int w_x = w_h / wn;
                    int ud_s = (w_y - w_s) / 2;
                    int lf_s = (w_x - w_s) / 2;

                    ebb._nsblk._w_s = w_s;
                    ebb._nsblk._wnd.top = sny;
                    ebb._nsblk._wnd.left = snx;
                    ebb._nsblk._wnd.right = ebb._nsblk._wnd.left + w_h;
                    ebb._nsblk._wnd.bottom = ebb._nsblk._wnd.top + l_w;
                    ebb._nsblk._lr_space = 0;
                    ebb._nsblk._ud_space = 0;
                    ebb._nsblk._grid_x_num = wn;
                    ebb._nsblk._grid_y_num = sn;
                    ebb._nsblk._grid_x_width = w_x;
                    ebb._nsblk._grid_y_width = w_y;
                    ebb._nsblk._w_lr_space = lf_s;
                    ebb._nsblk._w_ud_space = ud_s;

                    l_w = lbb._bsblk._grid_y_width;
                    w_h = lbb._bsblk._grid_x_width * wn;
                    if (sn > 1 || te == LMLine.TYPE_NOTE) w_h = w_h * 6 / 10;
                    w_y = l_w / sn;
                    w_x = w_h / wn;
                    ud_s = (w_y - bw_s) / 2;
                    lf_s = (w_x - bw_s) / 2;

                    ebb._bsblk._w_s = bw_s;
                    ebb._bsblk._wnd.top = sby;
                    ebb._bsblk._wnd.left = sbx;
                    ebb._bsblk._wnd.right = ebb._bsblk._wnd.left + w_h;
                    ebb._bsblk._wnd.bottom = ebb._bsblk._wnd.top + l_w;
                    ebb._bsblk._lr_space = 0;
                    ebb._bsblk._ud_space = 0;
                    ebb._bsblk._grid_x_num = wn;
                    ebb._bsblk._grid_y_num = sn;
                    ebb._bsblk._grid_x_width = w_x;
                    ebb._bsblk._grid_y_width = w_y;
                    ebb._bsblk._w_lr_space = lf_s;
                    ebb._bsblk._w_ud_space = ud_s;
                }

                //final
                addMap(obj, ebb);
            }

        }

        return ebb;
    }

    /**
     * Registers the block under the object's address, then marks every normal-grid cell covered by
     * the block's normal window, measured inside the block's own spacing. Portrait keys are column
     * * grid_y_num + row, with columns counted from the right, so the right edge gives the lower
     * column index; landscape keys are row * grid_x_num + column. Example: portrait with 21 rows,
     * column 2 and row 5 give key 47. Cells past the grid counts are skipped, and a null object
     * registers nothing.
     */
    private void addMap(LMObj obj, BookBlock bb) {
        if (obj != null) {
            _ele_bb_hash.put(obj._it_addr, bb);
            if (_screen_type == BookScreenManager.SCREEN_PORTRAIT) {
                int xs_idx = getXIdx(bb._nsblk._wnd.right - bb._nsblk._lr_space, _n_blk);
                int xg_idx = getXIdx(bb._nsblk._wnd.left + bb._nsblk._lr_space, _n_blk);
                int ys_idx = getYIdx(bb._nsblk._wnd.top + bb._nsblk._ud_space, _n_blk);
                int yg_idx = getYIdx(bb._nsblk._wnd.bottom - bb._nsblk._ud_space, _n_blk);
                for (int i = xs_idx; (i <= xg_idx && i < _n_blk._grid_x_num); i++) {
                    for (int j = ys_idx; (j <= yg_idx && j < _n_blk._grid_y_num); j++) {
                        _obj_xy_map.put(_n_blk._grid_y_num * i + j, obj._it_addr);
                    }
                }
            } else {
                int xs_idx = getXIdx(bb._nsblk._wnd.left + bb._nsblk._lr_space, _n_blk);
                int xg_idx = getXIdx(bb._nsblk._wnd.right - bb._nsblk._lr_space, _n_blk);
                int ys_idx = getYIdx(bb._nsblk._wnd.top + bb._nsblk._ud_space, _n_blk);
                int yg_idx = getYIdx(bb._nsblk._wnd.bottom - bb._nsblk._ud_space, _n_blk);
                for (int i = ys_idx; (i <= yg_idx && i < _n_blk._grid_y_num); i++) {
                    for (int j = xs_idx; (j <= xg_idx && j < _n_blk._grid_x_num); j++) {
                        _obj_xy_map.put(_n_blk._grid_x_num * i + j, obj._it_addr);
                    }
                }
            }
        }
    }

    /**
     * Registers one cell directly, and only when both indices fall inside the normal grid. The key
     * is always x_idx * grid_y_num + y_idx, the form the portrait lookups read.
     */
    public void addMap(LMObj obj, BookBlock bb, int x_idx, int y_idx) {
        if (obj != null && x_idx >= 0 && x_idx < _n_blk._grid_x_num && y_idx >= 0 && y_idx < _n_blk._grid_y_num) {
            _ele_bb_hash.put(obj._it_addr, bb);
            _obj_xy_map.put(_n_blk._grid_y_num * x_idx + y_idx, obj._it_addr);
        }
    }

    /**
     * Linear search over the line blocks for one whose object is an LMLine with the given _idx;
     * returns null when none matches.
     */
    public BookBlock getLineBB(int line_idx) {
        BookBlock block, bb = null;
        for (int i = 0; i < _pageblocks.size(); i++) {
            block = _pageblocks.get(i);
            if (block._b_obj != null && block._b_obj instanceof LMLine && ((LMLine) block._b_obj)._idx == line_idx)
                return block;
        }
        return bb;
    }

    /**************get the layout whit position*********************************/
    public long findObjectAddr(int x, int y) {
        // Converts the point to grid indices (against the big block when zoomed) and looks the
        // cell up with the key layout addMap uses for the current orientation. Returns 0 when the
        // point falls outside the normal grid's counts or the cell is empty. Example: portrait at
        // the sizes traced in calcWordSize, x 1000 and y 200 give column 0 and row 1, so key 1.
        long obj_addr = 0L;
        int xidx = getXIdx(x);
        int yidx = getYIdx(y);
        if (xidx >= 0 && xidx < _n_blk._grid_x_num && yidx >= 0 && yidx < _n_blk._grid_y_num) {
            Long o_addr = null;
            if (_screen_type == BookScreenManager.SCREEN_PORTRAIT)
                o_addr = _obj_xy_map.get(_n_blk._grid_y_num * xidx + yidx);
            else o_addr = _obj_xy_map.get(_n_blk._grid_x_num * yidx + xidx);
            if (o_addr != null) obj_addr = o_addr.longValue();
        }
        return obj_addr;
    }

    public LMObj findObject(int x, int y) {
        // Same lookup as findObjectAddr, then resolves the address through _ele_bb_hash to the
        // block's object; returns null when any step finds nothing.
        LMObj obj = null;
        int xidx = getXIdx(x);
        int yidx = getYIdx(y);
        if (xidx >= 0 && xidx < _n_blk._grid_x_num && yidx >= 0 && yidx < _n_blk._grid_y_num) {
            Long o_addr = null;
            if (_screen_type == BookScreenManager.SCREEN_PORTRAIT)
                o_addr = _obj_xy_map.get(_n_blk._grid_y_num * xidx + yidx);
            else o_addr = _obj_xy_map.get(_n_blk._grid_x_num * yidx + xidx);
            if (o_addr != null) {
                BookBlock bb = _ele_bb_hash.get(o_addr);
                if (bb != null) obj = bb._b_obj;
            }
        }
        return obj;
    }

    public BookBlock findEleBB(long obj_addr) {
        BookBlock bb = null;
        // Address 0 is what findObjectAddr returns for no hit, so it is answered with null without
        // a lookup.
        if (obj_addr == 0) return bb;
        bb = _ele_bb_hash.get(obj_addr);
        return bb;
    }

    /**
     * Returns the first line block whose _idx equals idx, as copied from LMLine._idx in
     * setPageLayout; returns null when there are no blocks or no match.
     */
    public BookBlock getBlockLayout(int idx) {
        if (_pageblocks != null && _pageblocks.size() > 0) {
            BookBlock block;
            for (int i = 0; i < _pageblocks.size(); i++) {
                block = _pageblocks.get(i);
                if (block._idx == idx) return block;
            }
        } else {
            return null;
        }
        return null;
    }


    /**********************screen basic information ************************/
    public int getScreenWidth() {
        return _screen_width;
    }

    public int getScreenHeight() {
        return _screen_height;
    }

    public int getScreenType() {
        return _screen_type;
    }

    /**
     * is_big picks the zoomed geometry; the getters below all go through this choice.
     */
    public ScrBlk getScreenBlock(BookBlock bb, boolean is_big) {
        return is_big ? bb._bsblk : bb._nsblk;
    }

    public Rect getSelectedRect(BookPageSelector bs, boolean is_big) {
        Rect select_rect = new Rect();
        BookBlock bb;
        int start_line_idx = 0;
        int end_line_idx = _page_line_num - 1;
        if (!bs._full_page) {
            start_line_idx = bs._start_line;
            if (bs._end_line != -1) end_line_idx = bs._end_line;
        }
        for (int i = start_line_idx; i <= end_line_idx; i++) {
            bb = getBlockLayout(i);
            if (bb != null) {
                ScrBlk sb = getScreenBlock(bb, is_big);
                select_rect.union(sb._wnd);
            }
        }
        return select_rect;
    }

    /**
     * Delegates to the chosen screen block, passing the line and word indices through unchanged.
     */
    public Point getExtraCenter(BookBlock bb, int line_idx, int word_idx, boolean is_big) {
        ScrBlk sb = getScreenBlock(bb, is_big);
        return sb.getWordExtraCenter(line_idx, word_idx);
    }

    public Point[] getExtraLine(BookBlock bb, boolean is_big) {
        ScrBlk sb = getScreenBlock(bb, is_big);
        return sb.getWordExtraLine();
    }

    public Point[] getExtraLine2(BookBlock bb, boolean is_big) {
        ScrBlk sb = getScreenBlock(bb, is_big);
        return sb.getWordExtraLine2();
    }

    /**
     * Delegates to the chosen block's getX with the line, the word and the symbol flag.
     */
    public int getX(BookBlock bb, int line_idx, int word_idx, int word_type, boolean is_symbol, boolean is_big) {
        ScrBlk sb = getScreenBlock(bb, is_big);
        return sb.getX(line_idx, word_idx, is_symbol);
    }

    public int getY(BookBlock bb, int line_idx, int word_idx, int word_type, boolean is_symbol, boolean is_big) {
        ScrBlk sb = getScreenBlock(bb, is_big);
        return sb.getY(line_idx, word_idx, is_symbol);
    }

    public int getToolbarSize() {
        return _toolbar_size;
    }

    /**
     * Returns 0 for no button, or 1, 2 or 3 for the three square zones of the toolbar strip. In
     * portrait the strip runs along the bottom, with 1 at the left end, 2 at the right end and 3
     * centred; in landscape it runs down the right side, with 1 at the top, 2 at the bottom and 3
     * centred. Example: width 1080 and toolbar 84 put zone 3 strictly between x 498 and 582.
     */
    public int clickOnToolbar(float x, float y) {
        int page_left = 0;
        int page_top = 0;
        int action_type = 0;
        if (_screen_type == BookScreenManager.SCREEN_PORTRAIT) {
            page_left = _screen_width / 2 - _toolbar_size / 2;
            if (y > _screen_height - _toolbar_size) {
                if (x < _toolbar_size) action_type = 1;
                else if (x > _screen_width - _toolbar_size) action_type = 2;
                else if (x > page_left && x < (_toolbar_size + page_left)) action_type = 3;
            }
        } else {
            page_top = _screen_height / 2 - _toolbar_size / 2;
            if (x > (_screen_width - _toolbar_size)) {
                if (y < _toolbar_size) action_type = 1;
                else if (y > (_screen_height - _toolbar_size)) action_type = 2;
                else if (y > page_top && y < (_toolbar_size + page_top)) action_type = 3;
            }
        }
        return action_type;
    }

    /**
     * The normal page is the whole screen, while the big page is the width of the scaled block's
     * window.
     */
    public int getPageWidth(boolean is_big) {
        return (is_big) ? _b_blk._wnd.width() : _screen_width;
    }

    public int getPageHeight(boolean is_big) {
        return (is_big) ? _b_blk._wnd.height() : _screen_height;
    }

    public int getPageNoSize() {
        return _page_no_size;
    }

    /************************************************************************************/
    private void reSize(DisplayMetrics dm) {
        // Recomputing the grid and the glyph sizes is all a resize does here.
        calcWordSize(dm);


    }

    /**
     * Divides the screen inside the border into the normal grid. Portrait makes one column per
     * line and one row per word plus the reserved cell; landscape is the transpose. The glyph is
     * 80 percent of the cell across lines, capped by the cell along the line, and rounded down to
     * an even number, and the leftover is split evenly as spacing. Example: portrait 1080 by 1920,
     * border 32, 10 lines, 20 words give cells 101 by 88, glyph 80, spacing 10 across and 4 along,
     * and note size 48.
     */
    private void calcWordSize(DisplayMetrics dm) {
        int w_x = 0, w_y = 0;
        _n_blk._scr_type = _screen_type;
        _n_blk._wnd.top = 0;
        _n_blk._wnd.left = 0;
        _n_blk._wnd.bottom = _screen_height;
        _n_blk._wnd.right = _screen_width;
        _n_blk._ud_space = _page_border_size;
        _n_blk._lr_space = _page_border_size;
        if (_screen_type == SCREEN_PORTRAIT) {
            _n_blk._grid_x_num = _page_line_num;
            _n_blk._grid_y_num = _page_word_num + _extra_up_word_num;
            _n_blk._grid_x_width = (_screen_width - _page_border_size * 2) / _page_line_num;
            _n_blk._grid_y_width = (_screen_height - _page_border_size * 2) / (_page_word_num + _extra_up_word_num);
            w_x = _n_blk._grid_x_width * 8 / 10;
            w_y = (_screen_height - _page_border_size * 2) / (_page_word_num + _extra_up_word_num);
            if (w_x <= w_y) _n_blk._w_s = w_x;
            else _n_blk._w_s = w_y;
            if (_n_blk._w_s % 2 == 1) _n_blk._w_s--;
            _n_blk._w_ud_space = (_n_blk._grid_y_width - _n_blk._w_s) / 2;
            _n_blk._w_lr_space = (_n_blk._grid_x_width - _n_blk._w_s) / 2;

        } else {
            _n_blk._grid_y_num = _page_line_num;
            _n_blk._grid_x_num = _page_word_num + _extra_up_word_num;
            _n_blk._grid_y_width = (_screen_height - _page_border_size * 2) / _page_line_num;
            _n_blk._grid_x_width = (_screen_width - _page_border_size * 2) / (_page_word_num + _extra_up_word_num);
            w_y = _n_blk._grid_y_width * 8 / 10;
            w_x = _n_blk._grid_x_width;
            if (w_x <= w_y) _n_blk._w_s = w_x;
            else _n_blk._w_s = w_y;
            if (_n_blk._w_s % 2 == 1) _n_blk._w_s--;
            _n_blk._w_ud_space = (_n_blk._grid_y_width - _n_blk._w_s) / 2;
            _n_blk._w_lr_space = (_n_blk._grid_x_width - _n_blk._w_s) / 2;
        }
        _word_size = _n_blk._w_s;
        _word_note_size = _word_size * 6 / 10;
        // The big block is derived again every time the normal grid changes, so the two stay in
        // step.
        calcScaleWordSize();


    }

    /**
     * Clamps _scale into 1.0 to 2.5, rebuilds the big block by scaling the normal one, and takes
     * its glyph size as the big word size.
     */
    private void calcScaleWordSize() {
        if (_scale <= 1.0) _scale = 1.0;
        if (_scale >= 2.5) _scale = 2.5;
        _b_blk.scale(_n_blk, _scale);
        _big_word_size = _b_blk._w_s;
        _big_word_note_size = _big_word_size * 6 / 10;

    }

    /**
     * Gives indices against the normal grid whatever the zoom, unlike getXIdx(int).
     */
    public int getXIdxWithNBlk(int x) {
        return getXIdx(x, _n_blk);
    }

    public int getYIdxWithNBlk(int y) {
        return getYIdx(y, _n_blk);
    }

    /**
     * Uses the big block when zoomed above 1.0. The result can be -1 before the grid or past the
     * last index after it, so callers check the range.
     */
    public int getXIdx(int x) {
        ScrBlk sblk = (_scale > 1.0) ? _b_blk : _n_blk;
        return getXIdx(x, sblk);
    }

    public int getYIdx(int y) {
        ScrBlk sblk = (_scale > 1.0) ? _b_blk : _n_blk;
        return getYIdx(y, sblk);
    }

    /**
     * Counts pixels into the grid from its leading edge past the border, adds one, and divides by
     * the cell width; a count of zero or less gives -1. Example, portrait with right 1080, border
     * 32 and cells 101: x 1000 gives 49, then 50, so column 0; x 1050 gives -1, then 0, so -1.
     */
    public int getXIdx(int x, ScrBlk sblk) {
        int xidx = 0;
        int i = 0;
        // portrait columns are counted from the right edge
        if (_screen_type == SCREEN_PORTRAIT) i = sblk._wnd.right - x + 1 - sblk._lr_space;
        else i = x - sblk._lr_space;
        i++;
        if (i <= 0) xidx = -1;
        else xidx = i / sblk._grid_x_width;
        return xidx;
    }

    /**
     * The same count along y from the top border. Example: border 32 and rows of 88; y 200 gives
     * 169, so row 1, while y 31 gives 0, so -1.
     */
    public int getYIdx(int y, ScrBlk sblk) {
        int yidx = 0;
        int i = y - sblk._ud_space + 1;
        if (i <= 0) yidx = -1;
        else yidx = i / sblk._grid_y_width;
        return yidx;
    }
}
