/*
 * Renders one page of an LMBook into an off-screen bitmap and places that bitmap on screen, with
 * page turning, zoom, pan and tap or fling actions on the text. Setters and gestures change the
 * segment, page, selection, highlight or scale fields. updatePage then rebuilds the bitmap: it
 * asks BookScreenManager for the page size and block layout, then paints the selection, the
 * tapped-object highlight, schedule shading, and each line's words or item tree, in that order.
 * onDraw centres the bitmap at scale 1.0, anchors it to the view's right edge and shifts it by the
 * pan offsets when zoomed, and previews a pinch through a matrix. No page is drawn until calcSize
 * finds a positive page size, which onSizeChanged checks after passing the view size to the screen
 * manager.
 */
package com.solnofen.GuangLun.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtilsImpl;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.widget.utils.BookBlock;
import com.solnofen.GuangLun.widget.utils.BookPageSelector;
import com.solnofen.GuangLun.widget.utils.BookScreenManager;
import com.solnofen.GuangLun.widget.utils.ScrBlk;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMItem;
import com.solnofen.lamrimLib.LMLine;
import com.solnofen.lamrimLib.LMObj;
import com.solnofen.lamrimLib.LMPage;
import com.solnofen.lamrimLib.LMSegment;
import com.solnofen.lamrimLib.LMWord;

import java.util.ArrayList;

public class BookView extends View {
	/**
	 * Milliseconds the toolbar stays up after showToolBar reveals it, so 8000 is eight seconds;
	 * the delayed Runnable in showToolBar uses it.
	 */
	private static final int TOOLBAR_DISPLAY_LENGTH = 8000;
	
	/**
	 * Action codes returned by BookScreenManager.clickOnToolbar and matched in onSingleTapUp and
	 * doAction; ACTION_NONE matches no case, so it does nothing.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_NEXT = 1;
	public static final int ACTION_PREV = 2;
	public static final int ACTION_PAGE = 3;
	public static final int ACTION_FONT_SIZE_CHANGE = 4;

	/***** interface *****/
	private Event _evt = null;
	/**
	 * Set by showToolBar and cleared by its delayed Runnable; onDraw paints the toolbar only while
	 * it is true, and it also decides how single and double taps are handled.
	 */
	private boolean _show_toolbar = false;
	/**
	 * True between setSelected and clearSelected; the six _selected_from/_selected_to fields below
	 * hold the inclusive segment, page and line bounds that inSelected tests the current page
	 * against.
	 */
	private boolean _selected = false;
	private int _segment_idx = 0;
	private int _page_idx = 0;
	/**
	 * Index of the long-pressed line, or -1 for none; setPageIdx treats any value other than -1 as
	 * a reason to redraw even when the page index is unchanged.
	 */
	private int _high_line_idx = -1;
	/**
	 * Size of _bk_bitmap as returned by calcSize; in big mode it can exceed the view, and onDraw,
	 * the tap transforms and the pan clamp in onTouchEvent all measure against it.
	 */
	private int _page_width = 0;
	private int _page_height = 0;
	private int _selected_from_segment_idx = 0;
	private int _selected_from_page_idx = 0;
	private int _selected_from_line_idx = 0;
	private int _selected_to_segment_idx = 0;
	private int _selected_to_page_idx = 0;
	private int _selected_to_line_idx = 0;
	/**
	 * Block address found by the last tap, long press or fling hit test, 0 when none; while
	 * non-zero, updatePage paints that block's window with _highlight_paint.
	 */
	private long _selected_obj_addr = 0x00;
	
	/***** private var *****/
	private LMBook _book;
	/**
	 * Loaded by updatePage through LMBook's static getters and null until the first successful
	 * rebuild; getPageNum, doNextPage and hasNextPage read page counts from _segment.
	 */
	private LMSegment _segment = null;
	private LMPage _page = null;
	private Paint _paint = null;
	private Paint _tbar_paint = null;
	private Paint _extra_paint = null;
	private Paint _highlight_paint = null;
	private Paint _schedule_paint = null;
	private Paint _selected_paint = null;
	private Paint _sym_paint = null;
	/**
	 * _canvas draws into _bk_bitmap; each updatePage recycles the old bitmap and binds a new one,
	 * and onDraw skips all drawing while the bitmap is null or recycled.
	 */
	private Bitmap _bk_bitmap = null;
	private Canvas _canvas = null;
	private int _view_width = 0;
	private int _view_height = 0;
	/**
	 * Pan offsets in bitmap pixels, accumulated by onScroll in big mode and zeroed by every
	 * updatePage; onDraw draws the bitmap at (view_width - page_width - _distance_x,
	 * -_distance_y), so a positive _distance_x moves the page left.
	 */
	private int _distance_x = 0;
	private int _distance_y = 0;
	private Context _cxt = null;
	private BookNotesProviderUtilsImpl _bnp_util = null;
	private GestureDetector _gesture_detector;
	private BookScreenManager _screen_manager = null;
	Typeface _font = null;
	
	private Bitmap _back_bmp = null;
	private Bitmap _next_bmp = null;
	private Bitmap _up_bmp = null;
	private Bitmap _down_bmp = null;
	private Bitmap _circle_bmp = null;
	/**
	 * Fixed at construction; it selects the background bitmap and colours, turns off the separate
	 * symbol drawing path, and swaps which of onQuickRef and onQuickPlay each cross-swipe fling
	 * fires.
	 */
	private boolean _sec_mode = false;

	/**
	 * Colours read from resources in the constructor, their values depending on _sec_mode;
	 * drawWord, drawItem, onDraw and drawToolBar pick among them.
	 */
	private int _sec_mode_background = 0;
	private int _big_mode_background = 0;
	private int _normal_txt_color = 0;
	private int _index_line_color = 0;
	private int _schedule_color = 0;
	private int _line_type_head_color = 0;
	private int _line_type_bold_color = 0;
	private int _background = 0;
	/**
	 * The background bitmap is tiled in both directions by _bg_shader; onDraw fills the whole view
	 * through _bg_paint in the _background colour before drawing the page.
	 */
	private Bitmap _one_bg_bmp = null;
	private Shader _bg_shader = null;
	private Paint _bg_paint = null;
	
	/***** scale *****/
	int _touch_mode = 0;
	/**
	 * Finger spacing measured when the second pointer went down; each pinch move compares the
	 * current spacing with it to choose the zoom direction.
	 */
	double _touch_old_dist = 0.0f;
	/**
	 * _cur_scale is the committed zoom, and any value above 1.0 counts as big mode throughout;
	 * _delta_scale is the uncommitted pinch change, added to _cur_scale on pointer up.
	 */
	double _cur_scale = 1.0f;
	/**
	 * Each qualifying pinch move changes the pending scale by 0.05, kept within the inclusive
	 * range 1.0 to 2.5.
	 */
	double _scale_factor = 0.05f;
	double _delta_scale = 0.0f;
	double _min_scale = 1.0f;
	double _max_scale = 2.5f;
	
	/*** work ***/
	public BookView(Context context, LMBook book, boolean is_sec_mode, BookNotesProviderUtilsImpl bnp_util) {
		super(context);
		
		_cxt = context;
		_book = book;
		_bnp_util = bnp_util;
		_sec_mode = is_sec_mode;

		// The screen manager is sized from the book's line and character limits, symbol flag and
		// first-line indent; with no book it gets 10, 28, true and 2 in the same positions.
		if(_book != null)
			_screen_manager = new BookScreenManager(_cxt, _book._max_line_num, _book._max_txt_num, _book.sym_not_word, _book.first_line_indent);
		else
			_screen_manager = new BookScreenManager(_cxt, 10, 28, true, 2);
		
		_gesture_detector = new GestureDetector(context, new GestureListener());
		
		// If createFromAsset throws a RuntimeException, _font stays null and _paint keeps the
		// default typeface.
		try {
			_font = Typeface.createFromAsset(_cxt.getAssets(), "fonts/TW-Kai-98_1.ttf");
		} catch (RuntimeException e) {
		}
		
		_paint = new Paint();
		if(_font != null)
			_paint.setTypeface(_font);
		
		_tbar_paint = new Paint();
		_extra_paint = new Paint();
		_highlight_paint = new Paint();
		// Paint for the tapped block's window; alpha 200 of 255 lets the text drawn over it stay
		// visible.
		_highlight_paint.setColor(Color.parseColor("#fdc689"));
		_highlight_paint.setAlpha(200);
		_sym_paint = new Paint();
		_sym_paint.setColor(_cxt.getResources().getColor(R.color.red_dark));
		
		// Toolbar icons: back and next serve the portrait screen type, up and down the other, and
		// the circle marks the page number in the middle of the strip.
		_back_bmp = BitmapFactory.decodeResource(_cxt.getResources(), R.drawable.back);
		_next_bmp = BitmapFactory.decodeResource(_cxt.getResources(),  R.drawable.next);
		_up_bmp   = BitmapFactory.decodeResource(_cxt.getResources(),  R.drawable.up);
		_down_bmp = BitmapFactory.decodeResource(_cxt.getResources(),  R.drawable.down);
		_circle_bmp = BitmapFactory.decodeResource(_cxt.getResources(), R.drawable.basecircle2);

		// The background bitmap differs between normal and second mode.
		if(!_sec_mode)
			_one_bg_bmp = BitmapFactory.decodeResource(_cxt.getResources(), R.drawable.old_paper_3);
		else
			_one_bg_bmp = BitmapFactory.decodeResource(_cxt.getResources(), R.drawable.old_paper);
		_bg_shader = new BitmapShader(_one_bg_bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		_bg_paint = new Paint();
		
		// Second mode also sets _sec_mode_background and uses different index-line, schedule and
		// big-mode colours; the text, head, bold and page background colours match in both
		// branches.
		if(_sec_mode == false) {
			_big_mode_background = _cxt.getResources().getColor(R.color.gray_dark);
			_normal_txt_color = _cxt.getResources().getColor(R.color.black);
			_index_line_color = _cxt.getResources().getColor(R.color.blue_dark);
			_schedule_color = _cxt.getResources().getColor(R.color.green_light);
			_line_type_head_color = _cxt.getResources().getColor(R.color.red_dark);
			_line_type_bold_color = Color.parseColor("#8c6239");
			_background = Color.parseColor("#f7eee6");
		} else {
			_sec_mode_background = _cxt.getResources().getColor(R.color.white);
			_big_mode_background = _cxt.getResources().getColor(R.color.white_transparent);
			_normal_txt_color = _cxt.getResources().getColor(R.color.black);
			_index_line_color = _cxt.getResources().getColor(R.color.blue_light);
			_schedule_color = _cxt.getResources().getColor(R.color.orange_light);
			_line_type_head_color = _cxt.getResources().getColor(R.color.red_dark);
			_line_type_bold_color = Color.parseColor("#8c6239");
			_background = Color.parseColor("#f7eee6");
		}
		
		_schedule_paint = new Paint();
		_schedule_paint.setColor(_schedule_color);
		_schedule_paint.setAlpha(200);
		
		_selected_paint = new Paint();
		_selected_paint.setColor(_cxt.getResources().getColor(R.color.book_selected));
		_selected_paint.setAlpha(200);
	}
	
	/***** interface *****/
	public void setItemClick(Event evt) {
		// Stores the listener; every callback site checks it for null, so without one the gestures
		// still move pages but report nothing.
		_evt = evt;
	}
	
	/**
	 * Pan offsets are left alone here, but clearHighLine calls updatePage, which zeroes them and
	 * rebuilds the bitmap for the new position.
	 */
	public void setSegment(int seg_idx, int page_idx) {
		_segment_idx = seg_idx;
		_page_idx = page_idx;
		clearHighLine();
	}
	
	/**
	 * Redraws only when the page changes or a line is highlighted; for example, setPageIdx(3)
	 * while already on page 3 with _high_line_idx at -1 does nothing.
	 */
	public void setPageIdx(int page_idx) {
		if(_page_idx != page_idx || _high_line_idx != -1) {
			_page_idx = page_idx;
			_distance_x = 0;
			_distance_y = 0;
			clearHighLine();
		}
	}
	
	/**
	 * Rebuilds the bitmap at once, so this also serves as a plain redraw for setSegment.
	 */
	public void clearHighLine() {
		_high_line_idx = -1;
		updatePage();
	}
	
	/**
	 * Bounds are inclusive and must not have the start after the end, because inSelected tests the
	 * current position with >= against the start and <= against the end; the page is redrawn
	 * immediately.
	 */
	public void setSelected(int from_seg_idx, int from_page_idx, int from_line_idx,
							int to_seg_idx, int to_page_idx, int to_line_idx) {
		_selected = true;
		_selected_from_segment_idx = from_seg_idx;
		_selected_from_page_idx = from_page_idx;
		_selected_from_line_idx = from_line_idx;
		_selected_to_segment_idx = to_seg_idx;
		_selected_to_page_idx = to_page_idx;
		_selected_to_line_idx = to_line_idx;
		updatePage();
	}
	
	/**
	 * Reports whether the current page falls inside the selection. Within one segment the page
	 * must be in that segment and its index in range; across several, every page of a middle
	 * segment is in, the first segment from the start page on and the last up to the end page.
	 * Start and end lines are set only on the first and last selected page.
	 */
	public BookPageSelector inSelected() {
		BookPageSelector s = new BookPageSelector();
		
		s._selected = false;
		if(_selected) {
			if(_selected_from_segment_idx == _selected_to_segment_idx &&
				_segment_idx == _selected_from_segment_idx &&
				_page_idx >= _selected_from_page_idx &&
				_page_idx <= _selected_to_page_idx) {
				s._selected = true;
				if(_page_idx == _selected_from_page_idx) {
					s._start_line = _selected_from_line_idx;
					s._full_page = false;
				}
				if(_page_idx == _selected_to_page_idx) {
					s._end_line = _selected_to_line_idx;
					s._full_page = false;
				}
			} else if(_segment_idx >= _selected_from_segment_idx &&
					  _segment_idx <= _selected_to_segment_idx && 
					  (_segment_idx > _selected_from_segment_idx || _page_idx >= _selected_from_page_idx) &&
					  (_segment_idx < _selected_to_segment_idx || _page_idx <= _selected_to_page_idx)) {
				s._selected = true;
				if(_segment_idx == _selected_from_segment_idx && _page_idx == _selected_from_page_idx) {
					s._start_line = _selected_from_line_idx;
					s._full_page = false;
				}
				if(_segment_idx == _selected_to_segment_idx && _page_idx == _selected_to_page_idx) {
					s._end_line = _selected_to_line_idx;
					s._full_page = false;
				}
			}
		}
		
		return s;
	}
	
	public void clearSelected() {
		_selected = false;
		updatePage();
	}
	
	public LMBook getBook() {
		return _book;
	}
	
	/**
	 * Returns 0 until updatePage has loaded a segment.
	 */
	public int getPageNum() {
		return _segment == null ? 0 : _segment.getPageNum();
	}
	
	public int getSegmentIdx() {
		return _segment_idx;
	}
	
	public int getPageIdx() {
		return _page_idx;
	}

	/**
	 * Any committed scale above 1.0 counts, including a pinch result such as 1.05.
	 */
	public boolean isBigMode() {
		return _cur_scale > 1.0;
	}

	/** Big mode is scale 2.0, as a double tap sets it. */
	public void setBigMode(boolean big_mode) {
		_cur_scale = big_mode ? 2.0f : 1.0f;
		// The bitmap is not rebuilt here; the new scale shows only after the next updatePage, such
		// as one from a page change or onSizeChanged.
		_screen_manager.setScreenScale(_cur_scale);
	}
	
	/*** private ***/
	private boolean isSymbol(int ucode) {
		boolean ret = false;
		
		switch(ucode) {
		case 0x003a: // :
		case 0xfe55: // ﹕
		case 0xff1a: // _symH ==> :
		case 0x3002: // _symH ==> 。
		case 0xff0c: // _symH ==> ，
		case 0x3001: // _symH ==> 、
		case 0xff0e: // _symH ==> ．
			ret = true;
			break;
		}
		
		return ret;
	}
	
	/**
	 * Only in the portrait screen type, eight bracket, dash and ellipsis code points are drawn
	 * turned by 90 degrees; in the other screen type none are.
	 */
	private boolean needRotate(int ucode) {
		boolean ret = false;
		
		if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
			switch(ucode) {
			case 0xff08: // ( =>
			case 0xff09: // ) =>
			case 0x300a: // 《 =>
			case 0x300b: // 》 =>
			case 0x3010: // 【 =>
			case 0x3011: // 】 =>
			case 0x2500: // － => 
			case 0x2026: // … => 
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Draws one word by finding its block by address and drawing nothing if there is none.
	 * Characters are placed on a grid whose row length is bb._word_num: with 4 per row, six
	 * characters land at positions 0 to 3 of row 0, then 0 and 1 of row 1. Marks for circled,
	 * diamond or lined words are added from the word's extra type.
	 */
	private void drawWord(int ltype, boolean has_link, LMWord word) {
		BookBlock bb = _screen_manager.findEleBB(word._it_addr);
		
		if(bb != null) {
			int font_size = bb.getWordSize(_cur_scale > 1.0);
			int word_type = BookScreenManager.WORD_STYLE_NORMAL;
			
			// Head and bold lines force their own colour and word style; other lines use the index
			// colour when the line carries a link. _extra_paint always follows _paint, so marks
			// match the text.
			switch(ltype) {
			case LMLine.TYPE_HEAD:
				_paint.setColor(_line_type_head_color);
				_extra_paint.setColor(_line_type_head_color);
				word_type = BookScreenManager.WORD_STYLE_HEAD;
				break;
			case LMLine.TYPE_BOLD:
				_paint.setColor(_line_type_bold_color);
				_extra_paint.setColor(_line_type_bold_color);
				word_type = BookScreenManager.WORD_STYLE_BOLD;
				// Bold lines use a font 2 pixels smaller than the block's size.
				font_size -= 2;
				break;
			default:
				if(has_link) {
					_paint.setColor(_index_line_color);
					_extra_paint.setColor(_index_line_color);
				} else {
					_paint.setColor(_normal_txt_color);
					_extra_paint.setColor(_normal_txt_color);
				}
				break;
			}
			
			int word_idx = 0;
			int line_idx = 0;
			int lwidx = 0;
			int lwlen = bb._word_num;
			int wtype = word.getExtraType();
			String s = word.getWords();
			
			for(int j = 0; j < s.length(); j++) {
				int word_code = s.codePointAt(j);
				// Spaces are fillers that take a grid cell without drawing, so they advance the
				// position and wrap like a character.
				if(word_code == ' ') { // skip space filler
					word_idx++;
					lwidx++;
					if(lwidx >= lwlen) {
						line_idx++;
						lwidx = 0;
					}
					continue;
				}
				
				// Symbols never advance lwidx, so a symbol is placed at the cell of the character
				// that follows it, with getX and getY told it is a symbol.
				boolean is_symbol = _sec_mode ? false : isSymbol(word_code);
				boolean need_rotate = needRotate(word_code);
				
				int x = _screen_manager.getX(bb, line_idx, lwidx, word_type, is_symbol, _cur_scale > 1.0);
				int y = _screen_manager.getY(bb, line_idx, lwidx, word_type, is_symbol, _cur_scale > 1.0);
				
				if(!is_symbol) {
					_paint.setTextSize(font_size);
					if(!need_rotate) {
						_canvas.drawText(s, j, j + 1, x, y, _paint);
					} else {
						// Turns the glyph about the centre of its cell: with font size 32 drawn at
						// (x, y), the pivot is (x+16, y-16), a half size right of and above the
						// baseline origin.
						_canvas.save();
						int half_word_size = font_size / 2;
						_canvas.rotate(90, x+half_word_size, y-half_word_size);
						_canvas.drawText(s, j, j + 1, x, y, _paint);
						_canvas.restore();
					}
					
					Point excp = null; 
					
					// Circle and diamond marks are drawn per character around the centre from
					// getExtraCenter, in STROKE style so the glyph stays visible.
					switch(wtype) {
					case LMWord.TYPE_EXTRA_O: // circle mark
						excp = _screen_manager.getExtraCenter(bb, line_idx, lwidx, _cur_scale > 1.0);

						_extra_paint.setStyle(Paint.Style.STROKE);
						_extra_paint.setStrokeWidth(_screen_manager.WORD_EXTRA_CIRCLE_LINE);
						_canvas.drawCircle(excp.x, excp.y, _screen_manager.WORD_EXTRA_CIRCLE_RADIUS, _extra_paint);
						break;
					case LMWord.TYPE_EXTRA_D: // diamond mark
						excp = _screen_manager.getExtraCenter(bb, line_idx, lwidx, _cur_scale > 1.0);
						
						_extra_paint.setStyle(Paint.Style.STROKE);
						_extra_paint.setStrokeWidth(_screen_manager.WORD_EXTRA_CIRCLE_LINE);
						
						_canvas.save();
						// The diamond is the mark's bounding square rotated 45 degrees about its
						// centre; save and restore keep the rotation off later drawing.
						_canvas.rotate(45.0f, excp.x, excp.y);
						
						_canvas.drawRect(excp.x - _screen_manager.WORD_EXTRA_CIRCLE_RADIUS,
										 excp.y - _screen_manager.WORD_EXTRA_CIRCLE_RADIUS,
										 excp.x + _screen_manager.WORD_EXTRA_CIRCLE_RADIUS,
										 excp.y + _screen_manager.WORD_EXTRA_CIRCLE_RADIUS, _extra_paint);
						
						_canvas.restore();
						
						break;
					default:
						break;
					}
					
					word_idx++;
					lwidx++;
					if(lwidx >= lwlen) {
						line_idx++;
						lwidx = 0;
					}
				} else {
					// Symbols use _sym_paint's own colour, whatever the line type.
					_sym_paint.setTextSize(font_size);
					int sx = 0;

					// The fullwidth comma is moved left by half the font size: with size 30 it is
					// drawn 15 pixels left of its computed x.
					switch(word_code) {
					case 0xff0c: //，
						sx = font_size / 2;
						break;
					default:
						break;
					}
					
					if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
						_canvas.drawText(s, j, j + 1, x - sx, y, _sym_paint);
					} else {
						_canvas.drawText(s, j, j + 1, x - sx, y, _sym_paint);
					}
				}
			}
			
			// Line marks span the whole block, not each character, so they are drawn once after
			// the loop; TYPE_EXTRA_L2 gets two lines from four points.
			if(wtype == LMWord.TYPE_EXTRA_L) {
				Point[] ppl = _screen_manager.getExtraLine(bb, _cur_scale > 1.0);
				
				_extra_paint.setStyle(Paint.Style.STROKE);
				_extra_paint.setStrokeWidth(_screen_manager.WORD_EXTRA_CIRCLE_LINE);
				_canvas.drawLine(ppl[0].x, ppl[0].y, ppl[1].x, ppl[1].y, _extra_paint);
			} else if(wtype == LMWord.TYPE_EXTRA_L2) {
				Point[] ppl = _screen_manager.getExtraLine2(bb, _cur_scale > 1.0);
				
				_extra_paint.setStyle(Paint.Style.STROKE);
				_extra_paint.setStrokeWidth(_screen_manager.WORD_EXTRA_CIRCLE_LINE);
				_canvas.drawLine(ppl[0].x, ppl[0].y, ppl[1].x, ppl[1].y, _extra_paint);
				_canvas.drawLine(ppl[2].x, ppl[2].y, ppl[3].x, ppl[3].y, _extra_paint);
			}
		}
	}
	
	/**
	 * Recursively draws an item tree from a table line: the item's word, its note, each child,
	 * then connector lines to the parents and children. The block's drawn flag, kept separately
	 * for normal and big scale, is set before anything else, so an item reached again through
	 * another parent or line is drawn once per rebuild.
	 */
	private void drawItem(int ltype, BookBlock bb, boolean has_link, LMItem item, boolean force_to_parent) {
		if(bb == null || bb.isDrawed(_cur_scale > 1.0))
			return;
		bb.setDrawed(true, _cur_scale > 1.0);
		
		// An item that carries both a segment and a page index is a link and takes the index
		// colour.
		if(item._seg_idx >= 0 && item._page_idx >= 0)
			_paint.setColor(_index_line_color);
		else
			_paint.setColor(_normal_txt_color);
		
		int font_size = bb.getWordSize(_cur_scale > 1.0);
		int word_type = BookScreenManager.WORD_STYLE_NORMAL;
		int word_idx = 0;
		int line_idx = 0;
		int lwidx = 0;
		// Rows wrap after _self_height characters: with 3, characters fill positions 0, 1 and 2
		// and the fourth starts row 1; with 0, every character starts a new row.
		int lwlen = item._self_height;
		LMWord word = item.getWord();
		
		if(word != null) {
			String s = word.getWords();
			
			for(int j = 0; j < s.length(); j++) {
				int word_code = s.codePointAt(j);
				if(word_code == ' ')
					continue;
				
				boolean is_symbol = _sec_mode ? false : isSymbol(word_code);
				boolean need_rotate = needRotate(word_code);
				int x = _screen_manager.getX(bb,  line_idx,  lwidx,  word_type, is_symbol, _cur_scale > 1.0);
				int y = _screen_manager.getY(bb,  line_idx,  lwidx,  word_type, is_symbol, _cur_scale > 1.0);
				
				if(!is_symbol) {
					_paint.setTextSize(font_size);
					if(!need_rotate) {
						_canvas.drawText(s, j, j+1, x, y, _paint);
					} else {
						_canvas.save();
						int half_word_size = font_size / 2;
						_canvas.rotate(90, x+half_word_size, y-half_word_size);
						_canvas.drawText(s, j, j + 1, x, y, _paint);
						_canvas.restore();
					}
					
					word_idx++;
					lwidx++;
					if(lwidx >= lwlen) {
						line_idx++;
						lwidx = 0;
					}
				} else {
					// Symbols are drawn at half the font size with _paint and do not advance the
					// grid position.
					_paint.setTextSize(font_size/2);
					_canvas.drawText(s, j, j + 1, x, y, _paint);
				}
			}
		}
		
		// The note is drawn in the normal text colour, and that colour stays on _paint for the
		// connector lines drawn later unless a child's drawing changes it.
		LMWord note = item.getNote();
		if(note != null) {
			_paint.setColor(_normal_txt_color);
			if(word == null) {
				line_idx = 0;
			} else {
				// The note starts on the row after the word's rows, which getSplitNum gives;
				// without a word it starts at row 0.
				line_idx = word.getSplitNum();
			}
			word_idx = 0;
			lwidx = 0;
			String s = note.getWords();
			
			for(int j = 0; j < s.length(); j++) {
				int word_code = s.codePointAt(j);
				if(word_code == ' ')
					continue;

				boolean is_symbol = _sec_mode ? false : isSymbol(word_code);
				boolean need_rotate = needRotate(word_code);
				int x = _screen_manager.getX(bb,  line_idx,  lwidx,  word_type, is_symbol, _cur_scale > 1.0);
				int y = _screen_manager.getY(bb,  line_idx,  lwidx,  word_type, is_symbol, _cur_scale > 1.0);
				
				if(!is_symbol) {
					_paint.setTextSize(font_size);
					if(!need_rotate) {
						_canvas.drawText(s, j, j+1, x, y, _paint);
					} else {
						_canvas.save();
						int half_word_size = font_size / 2;
						_canvas.rotate(90, x+half_word_size, y-half_word_size);
						_canvas.drawText(s, j, j + 1, x, y, _paint);
						_canvas.restore();
					}
					
					word_idx++;
					lwidx++;
					if(lwidx >= lwlen) {
						line_idx++;
						lwidx = 0;
					}
				} else {
					_paint.setTextSize(font_size/2);
					_canvas.drawText(s, j, j + 1, x, y, _paint);
				}
			}
		}
		
		int cx0 = 0;
		int cy0 = 0;
		int cx1 = 0;
		int cy1 = 0;
		int ci_num = item._child_num;
		ArrayList<LMItem> ci_arr = item.getChilds();
		
		// Children missing a block are skipped. The first and last child record their window
		// centres, x in the portrait screen type and y otherwise, as the two ends of the branch
		// bar; a single child sets both ends. If neither end has a block, that end stays 0.
		for(int z = 0; z < ci_num; z++) {
			LMItem ci = ci_arr.get(z);
			BookBlock cbb = _screen_manager.findEleBB(ci._it_addr);
			
			if(cbb != null) {
				drawItem(ltype, cbb, has_link, ci, false);

				if(z == 0) {
					ScrBlk csb = _screen_manager.getScreenBlock(cbb, _cur_scale > 1.0);
					if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT)
						cx0 = csb._wnd.centerX();
					else
						cy0 = csb._wnd.centerY();
				}
				if(z == ci_num-1) {
					ScrBlk csb = _screen_manager.getScreenBlock(cbb, _cur_scale > 1.0);
					if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT)
						cx1 = csb._wnd.centerX();
					else
						cy1 = csb._wnd.centerY();
				}
			}
		}
		
		// build line to parent
		int p_no = item.getParentNum();
		// A stub crosses the block's spacing on the parent side: in the portrait screen type from
		// the window top down by _ud_space at its centre x, otherwise from the left edge right by
		// _lr_space at its centre y. Table lines with several items pass force_to_parent so their
		// top-level items also get the stub.
		if(p_no > 0 || force_to_parent) {
			ScrBlk sblk = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
			int y0 = 0, y1 = 0;
			int x0 = 0, x1 = 0;
			if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
				y0 = sblk._wnd.top;
				y1 = sblk._wnd.top + sblk._ud_space;
				x0 = sblk._wnd.centerX();
				x1 = x0;
			} else {
				x0 = sblk._wnd.left;
				x1 = sblk._wnd.left + sblk._lr_space;
				y0 = sblk._wnd.centerY();
				y1 = y0;
			}
			_canvas.drawLine(x0,  y0,  x1,  y1,  _paint);
			
			// With several parents, a bar along the block's top edge (or left edge) joins the
			// centres of the first and last parent windows.
			if(p_no > 1) {
				long pf_id = item.getParents().get(0);
				long pl_id = item.getParents().get(p_no-1);
				BookBlock pf_bb = _screen_manager.findEleBB(pf_id);
				BookBlock pl_bb = _screen_manager.findEleBB(pl_id);
				
				if(pf_bb != null & pl_bb != null) {
					ScrBlk pf_blk = _screen_manager.getScreenBlock(pf_bb, _cur_scale > 1.0);
					ScrBlk pl_blk = _screen_manager.getScreenBlock(pl_bb, _cur_scale > 1.0);
					
					int y2 = 0, y3 = 0;
					int x2 = 0, x3 = 0;
					if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
						y2 = sblk._wnd.top;
						y3 = sblk._wnd.top;
						
						x2 = pf_blk.getCenterX();
						x3 = pl_blk.getCenterX();
					} else {
						x2 = sblk._wnd.left;
						x3 = sblk._wnd.left;
						
						y2 = pf_blk.getCenterY();
						y3 = pl_blk.getCenterY();
					}
					_canvas.drawLine(x2, y2, x3, y3, _paint);
				}
			}
		}
		
		// The child stub starts below the item's own text, shifted up by _ex_bottom grid rows, or
		// just past the spacing when the item has no text height, and runs to the window's bottom
		// (or right) edge. Then the branch bar is drawn along that edge.
		if(ci_num > 0) {
			// build line to child
			ScrBlk sblk = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
			
			int y0 = 0, y1 = 0;
			int x0 = 0, x1 = 0;
			if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
				if(item._self_height == 0) {
					y0 = sblk._wnd.top + sblk._ud_space;
				} else {
					y0 = sblk._wnd.bottom - sblk._ud_space - sblk._grid_y_width * item._ex_bottom;
				}
				y1 = sblk._wnd.bottom;
				x0 = sblk._wnd.right - sblk._lr_space - sblk._grid_x_width / 2;
				x1 = x0;
				
				// The bar is stretched to reach the stub: with child centres cx0 = 300 and cx1 =
				// 100 and a stub at x0 = 350, cx0 becomes 350 and the bar runs from 350 to 100.
				if(x0 > cx0)
					cx0 = x0;
				if(x0 < cx1)
					cx1 = x0;
			} else {
				if(item._self_height == 0) {
					x0 = sblk._wnd.left + sblk._lr_space;
				} else {
					x0 = sblk._wnd.right - sblk._lr_space - sblk._grid_x_width * item._ex_bottom;
				}
				x1 = sblk._wnd.right;
				y0 = sblk._wnd.top + sblk._ud_space + sblk._grid_y_width / 2;
				y1 = y0;
				
				// In the other screen type the same stretch uses the smaller y for cy0 and the
				// larger for cy1.
				if(y0 < cy0)
					cy0 = y0;
				if(y0 > cy1)
					cy1 = y0;
			}
			
			_canvas.drawLine(x0,  y0,  x1,  y1,  _paint);
			if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT)
				_canvas.drawLine(cx0, y1, cx1, y1, _paint);
			else
				_canvas.drawLine(x1, cy0, x1, cy1, _paint);
		}
	}
	
	/**
	 * Rebuilds _bk_bitmap for the current segment, page, scale, selection and highlight, then
	 * invalidates the view and shows the toolbar. It returns early with no book or while calcSize
	 * finds no page size.
	 */
	private void updatePage() {
		if(_book == null)
			return;
		if(!calcSize())
			return;

		// Zeroing the pan means a rebuilt page in big mode opens at its top edge and right edge,
		// since onDraw then draws it at x = view_width - page_width and y = 0.
		_distance_x = 0;
		_distance_y = 0;
		
		// Recycling frees the old pixel memory before a possibly larger bitmap is allocated.
		if(_bk_bitmap != null && !_bk_bitmap.isRecycled())
			_bk_bitmap.recycle();
		
		if(_canvas == null)
			_canvas = new Canvas();
		
		try {
			// ARGB_8888 uses 4 bytes per pixel, so a 1600 by 2400 page takes 15,360,000 bytes.
			_bk_bitmap = Bitmap.createBitmap(_page_width, _page_height, Bitmap.Config.ARGB_8888);
			_paint.setAntiAlias(true);
			_canvas.setBitmap(_bk_bitmap);
		} catch(OutOfMemoryError e) {
			// The canvas still holds the recycled bitmap, so nothing is drawn.
			e.printStackTrace();
			return;
		}
		
		// A missing segment or page leaves the fresh bitmap blank, but the view is still
		// invalidated and the toolbar shown.
		_segment = LMBook.getSegment(_book.idx, _segment_idx);
		if(_segment != null) {
			_page = LMBook.getPage(_book.idx, _segment_idx, _page_idx);
			if(_page != null) {
				// The screen manager is given this segment's limits and this page's layout before
				// any of the drawing below, which looks its blocks up through the manager; each
				// later layer paints over the ones before it.
				_screen_manager.setScreenLineWord(_segment._max_line_num, _segment._max_txt_num);
				_screen_manager.setPageLayout(_page);
				
				_paint.setAlpha(255);
				// The selection rectangle goes first, under everything else on the page.
				if(_selected) {
					BookPageSelector bs = inSelected();
					
					if(bs._selected) {
						Rect select_rect = _screen_manager.getSelectedRect(bs, _cur_scale > 1.0);
						_canvas.drawRect(select_rect, _selected_paint);
					}
				}
				
				// Highlights the block hit by the last tap, long press or fling, until another hit
				// test replaces the address.
				if(_selected_obj_addr != 0x00) {
					BookBlock bb = _screen_manager.findEleBB(_selected_obj_addr);
				
					if(bb != null) {
						ScrBlk sblk = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
						
						if(sblk != null)
							_canvas.drawRect(sblk._wnd, _highlight_paint);
					}
				}
				
				int line_no = _page.getLineNum();
				for(int i = 0; i < line_no; i++) {
					LMLine line = _page.getLine(i);
					
					if(_bnp_util != null) {
						// Schedules are keyed by segment, page and the loop index i; a hit shades
						// the line's whole window in the schedule colour.
						if(_bnp_util.findSchedule(Schedule.toIdx(_segment_idx, _page_idx, i)) != null) {
							
							BookBlock bb = _screen_manager.getLineBB(line._idx);
							ScrBlk sb = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
							
							_canvas.drawRect(sb._wnd.left, sb._wnd.top, sb._wnd.right, sb._wnd.bottom, _schedule_paint);
						}
					}
					
					int line_type = line.getType();
					// table lines hold item trees, all others hold words
					if(line_type != LMLine.TYPE_TABLE) {
						int wn = line.getWordNum();
						// Lines with one entry are read through getWord and lines with more
						// through getWords; entries that are not LMWord are skipped.
						if(wn == 1) {
							Object obj = line.getWord();
							if(obj instanceof LMWord) {
								LMWord word = (LMWord)obj;
								drawWord(line_type, line._has_link, word);
							}
						} else if(wn > 1) {
							ArrayList<Object> objs = line.getWords();
							for(int oi = 0; oi < objs.size(); oi++) {
								Object obj = objs.get(oi);
								if(obj instanceof LMWord) {
									LMWord word = (LMWord)obj;
									drawWord(line_type, line._has_link, word);
								}
							}
						}
					} else {
						// A lone item is drawn without a parent stub; with several items, each
						// gets one, and the master line below joins them.
						int wn = line.getWordNum();
						if(wn == 1) {
							Object obj = line.getWord();	
							if(obj instanceof LMItem) {
								LMItem item = (LMItem)obj;
								BookBlock bb = _screen_manager.findEleBB(item._it_addr);
								if(bb != null) {
									drawItem(line_type, bb, line._has_link, item, false);
								}
							}
						} else {
							// The master line runs from the first item's top centre (or left
							// centre) to the last's; either end stays at (0, 0) if that item has
							// no block.
							int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
							ArrayList<Object> objs = line.getWords();
							for(int oi = 0; oi < objs.size(); oi++) {
								Object obj = objs.get(oi);
								if(obj instanceof LMItem) {
									LMItem item = (LMItem)obj;
									BookBlock bb = _screen_manager.findEleBB(item._it_addr);
									if(bb != null) {
										if(oi == 0) {
											ScrBlk sblk = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
											if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
												y0 = sblk._wnd.top;
												x0 = sblk._wnd.left + sblk._lr_space + sblk._grid_x_width / 2;
											} else {
												x0 = sblk._wnd.left;
												y0 = sblk._wnd.top + sblk._ud_space + sblk._grid_y_width / 2;
											}
										} else if(oi == objs.size() - 1) {
											ScrBlk sblk = _screen_manager.getScreenBlock(bb, _cur_scale > 1.0);
											if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
												y1 = sblk._wnd.top;
												x1 = sblk._wnd.left + sblk._lr_space + sblk._grid_x_width / 2;
											} else {
												x1 = sblk._wnd.left;
												y1 = sblk._wnd.top + sblk._ud_space + sblk._grid_y_width / 2;
											}
										}
										drawItem(line_type, bb, line._has_link, item, true);
									}
								}
							}
							
							// build the master line
							_canvas.drawLine(x0, y0, x1, y1, _paint);
						}
					}
				}
			}
		}
		
		// Rebuilding the page also brings up the toolbar when it is hidden.
		postInvalidate();
		showToolBar();
	}
	
	private void doAction(int action_type) {
		switch(action_type) {
		case ACTION_NEXT:
			doNextPage();
			break;
		case ACTION_PREV:
			doPrevPage();
		case ACTION_PAGE:
			doPageSelect();
			break;
		case ACTION_FONT_SIZE_CHANGE:
			doFontChange();
			break;
		default: 
			break;
		}
	}
	
	/**
	 * Moves to the next page, or to page 0 of the next segment when it has pages, and does nothing
	 * before a segment is loaded or at the end of the book. Example: in a 5-page segment on page
	 * index 4, 5 > 5 fails, so it moves on to the next segment.
	 */
	private void doNextPage() {
		if(_segment != null) {
			_high_line_idx = -1;
			if(!(_segment.getPageNum() > _page_idx + 1)) {
				if(!(_segment_idx + 1 < _book.seg_num))
					return;
				
				LMSegment next_segment = LMBook.getSegment(_book.idx, _segment_idx + 1);
				if(!(next_segment != null && (next_segment.getPageNum() > 0))) {
					return;				
				}
				
				setSegment(_segment_idx + 1, 0);
				updatePage();
			} else {
				_page_idx++;
				_distance_x = 0;
				_distance_y = 0;
				updatePage();
			}
		}
	}
	
	/**
	 * Moves to the previous page, or to the last page of the previous non-empty segment: one with
	 * 7 pages opens at index 6.
	 */
	private void doPrevPage() {
		if(_page_idx > 0) {
			_high_line_idx = -1;
			_page_idx--;
			_distance_x = 0;
			_distance_y = 0;
			updatePage();
		} else if(_book != null && _segment_idx > 0) {
			LMSegment pre_segment = LMBook.getSegment(_book.idx, _segment_idx - 1);
			if(pre_segment != null && (pre_segment.getPageNum() > 0)) {
				setSegment(_segment_idx - 1, pre_segment.getPageNum() - 1);
				updatePage();
			}
		}
	}
	
	private void doPageSelect() {
		
	}
	
	private void doFontChange() {
		
	}
	
	/**
	 * Reads the page size for the current normal or big mode and reports whether both sides are
	 * positive; updatePage and onSizeChanged stop when it is false.
	 */
	private boolean calcSize() {
		_page_height = _screen_manager.getPageHeight(_cur_scale > 1.0);
		_page_width = _screen_manager.getPageWidth(_cur_scale > 1.0);
		
		return (_page_height > 0 && _page_width > 0);
	}

	/**
	 * The view size is stored even when a side is zero, but the manager only gets non-zero sizes,
	 * and the page is rebuilt only when it then yields a positive page size.
	 */
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		_view_width = w;
		_view_height = h;
		
		if(w == 0 || h == 0)
			return;
		
		_screen_manager.setScreenSize(w, h);
		
		if(!calcSize())
			return;
		
		updatePage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) 
	{
		// Only events the gesture detector leaves unconsumed reach the pinch and pan-clamp code
		// below. Lifting after a scroll, or after a fling in big mode, falls through; lifting after
		// a page fling, or after a tap that hits an object, does not.
		boolean bRet = _gesture_detector.onTouchEvent(e);
		if (!bRet) {
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				_touch_mode = 1;
				break;
			case MotionEvent.ACTION_UP:
				_touch_mode = 0;
				if(_cur_scale > 1.0) {
					if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
						// Inside the range, the lift returns without a redraw. Otherwise y is
						// clamped to 0..page_height - view_height and x to view_width -
						// page_width..0: with view 800 by 1200 and page 1600 by 2400, x stays in
						// -800..0 and y in 0..1200. On a page narrower than the view the later
						// test wins, so a width 100 smaller ends with _distance_x at 100.
						if(_distance_y >= 0 &&
						   _distance_y <= _page_height - _view_height &&
						   _view_width - _page_width - _distance_x <= 0 &&
						   _distance_x <= 0) {
							return true;
						}
						
						if(_distance_y > _page_height - _view_height)
							_distance_y = _page_height - _view_height;
						if(_distance_y < 0)
							_distance_y = 0;
						if(_distance_x > 0)
							_distance_x = 0;
						if(_view_width - _page_width - _distance_x > 0)
							_distance_x = _view_width - _page_width;
					} else {
						// The other screen type has the same ranges, as onDraw anchors the page to
						// the view's right edge for both.
						if(_distance_y >= 0 &&
						   _distance_y <= _page_height - _view_height &&
						   _view_width - _page_width - _distance_x <= 0 &&
						   _distance_x <= 0) {
							return true;
						}
						
						if(_distance_y > _page_height - _view_height)
							_distance_y = _page_height - _view_height;
						if(_distance_y < 0)
							_distance_y = 0;
						if(_distance_x > 0)
							_distance_x = 0;
						if(_view_width - _page_width - _distance_x > 0)
							_distance_x = _view_width - _page_width;
					}

					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE: 
				// Pinch zoom only runs with two or more pointers after ACTION_POINTER_DOWN.
				if(_touch_mode >= 2 && e.getPointerCount() >= 2) {
				    float new_dist = spacing(e);
				    double new_scale = _cur_scale + _delta_scale;

				    // Since _touch_old_dist is not updated during the move, each event compares
				    // with the starting spacing: fingers held wider than at the start add 0.05 per
				    // move event, so from 1.0 three such events give a pending 1.15.
				    if(new_dist > _touch_old_dist && new_scale < _max_scale) {
				    	new_scale += _scale_factor;
				    }
				    if(new_dist < _touch_old_dist && new_scale > _min_scale) {
				    	new_scale -= _scale_factor;
				    }
				    
				    // The pending scale stays within 1.0 to 2.5.
				    if(new_scale < _min_scale) {
				    	new_scale = _min_scale;
				    }
				    if(new_scale > _max_scale) {
				    	new_scale = _max_scale;
				    }
				    
				    // Only the difference is stored; onDraw previews it by scaling the old bitmap
				    // until the pointer goes up.
				    if(new_scale != _cur_scale) {
				    	_delta_scale = new_scale - _cur_scale;
				    	postInvalidate();
				    }
				}
				
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Records the starting spacing and enters pinch mode, which switches onDraw to the
				// matrix preview.
				_touch_old_dist = spacing(e);
				_touch_mode = 2;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				_touch_mode = 0;
				
				// Commits the pinch and rebuilds the bitmap at the new scale, which also resets
				// the pan.
				_cur_scale += _delta_scale;
				_delta_scale = 0.0;
				
				_screen_manager.setScreenScale(_cur_scale);
				updatePage();
				break;
			}
		}
		// Every event is claimed, so the view keeps receiving the rest of each gesture.
		return true;
	}
	
	/**
	 * Euclidean distance between the first two pointers, so it needs at least two: for points
	 * (100,100) and (400,500) it is 500.
	 */
	private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Fills the whole view with the background colour, then places the page bitmap by mode: scaled
	 * through a matrix while pinching, panned when zoomed, and centred otherwise.
	 */
	@Override
	public void onDraw(Canvas canvas) 
	{
		canvas.save();
		
		if(_bk_bitmap != null && !_bk_bitmap.isRecycled()) {
			_bg_paint.setAntiAlias(true);
			_bg_paint.setColor(_background);
			canvas.drawRect(0, 0, _view_width, _view_height, _bg_paint);
			
			int x = _view_width - _page_width;
			// The preview scales the bitmap by 1 plus the pending change about the origin, then
			// moves it left so its right edge meets the view's.
			if(_touch_mode >= 2) {
				Matrix m = new Matrix();
				
				m.setScale((float)(_delta_scale + 1.0), (float)(_delta_scale + 1.0));
				// Example: page and view both 800 wide with pending change 0.5 give 1200 - 800, so
				// the scaled page is moved 400 pixels left.
				int sx = (int)(_page_width * (_delta_scale + 1.0)) - _view_width;
				m.postTranslate(-sx, 0);
				
				canvas.drawBitmap(_bk_bitmap, m, _paint);
			} else if(_cur_scale > 1.0) {
				canvas.drawBitmap(_bk_bitmap,  x - _distance_x, -_distance_y, _paint);
			} else {
				// At scale 1.0 the page is centred: a 700 by 1100 page in an 800 by 1200 view is
				// drawn at (50, 50).
				canvas.drawBitmap(_bk_bitmap,  x/2, (_view_height - _page_height)/2, _paint);
			}
			
			if(_show_toolbar)
				drawToolBar(canvas);
			
			canvas.restore();
		}
	}
	
	/**
	 * Uses the same tests as doNextPage, so the arrow is shown only when a move is possible.
	 */
	private boolean hasNextPage() {
		if(_segment != null) {
			if(_segment.getPageNum() > _page_idx + 1)
				return true;
			if(_segment_idx + 1 < _book.seg_num) {
				LMSegment next_segment = LMBook.getSegment(_book.idx, _segment_idx + 1);
				if(next_segment != null && (next_segment.getPageNum() > 0))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same tests as doPrevPage.
	 */
	private boolean hasPrevPage() {
		if(_page_idx > 0)
			return true;
		if(_segment_idx > 0) {
			LMSegment pre_segment = LMBook.getSegment(_book.idx, _segment_idx - 1);
			if(pre_segment != null && (pre_segment.getPageNum() > 0))
				return true;
		}
		return false;
	}
	
	/**
	 * Draws a translucent strip of getToolbarSize pixels, along the bottom in the portrait screen
	 * type and along the right edge otherwise, with the available page arrows, the centre circle
	 * and the 1-based page number.
	 */
	private void drawToolBar(Canvas canvas) {
		_tbar_paint.setAntiAlias(true);
		_tbar_paint.setColor(Color.parseColor("#AACCA75A"));
		// setAlpha replaces the alpha given in the parsed colour, so the strip is drawn at alpha
		// 100; it is raised to 255 for the icons.
		_tbar_paint.setAlpha(100);
		
		int toolbar_size = _screen_manager.getToolbarSize();
		int page_no_size = _screen_manager.getPageNoSize();

		if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
			canvas.drawRect(0, _view_height - toolbar_size, _view_width, _view_height, _tbar_paint);
			_tbar_paint.setAlpha(255);
			// Icons are centred in a square as wide as the strip: a 96-pixel strip and a 64-pixel
			// icon give a 16-pixel inset.
			int toolbar_shift_width = (toolbar_size - _back_bmp.getWidth()) / 2;
			int toolbar_shift_height = (toolbar_size - _back_bmp.getHeight()) / 2;
			// In the portrait screen type the back icon on the left stands for the next page and
			// the next icon on the right for the previous one, matching onFling, where a
			// left-to-right swipe turns forward.
			if(hasNextPage())
				canvas.drawBitmap(_back_bmp, toolbar_shift_width, _view_height - toolbar_size + toolbar_shift_height, _tbar_paint);
			if(hasPrevPage())
				canvas.drawBitmap(_next_bmp, _view_width - toolbar_size + toolbar_shift_width, _view_height - toolbar_size + toolbar_shift_height, _tbar_paint);
			
			canvas.drawBitmap(_circle_bmp, _view_width/2 - _back_bmp.getWidth()/2, _view_height - toolbar_size + toolbar_shift_height, _tbar_paint);
			
			_tbar_paint.setColor(_index_line_color);
			_tbar_paint.setTextSize(page_no_size);
			// The page number is centred by its measured width, with its baseline a third of the
			// text size below the middle of the strip.
			String page_txt = String.valueOf(_page_idx + 1);
			int page_txt_size = (int)_tbar_paint.measureText(page_txt);
			
			canvas.drawText(page_txt, _view_width / 2 - page_txt_size / 2, _view_height - toolbar_size/2 + page_no_size / 3, _tbar_paint);
		} else {
			// In the other screen type the up icon at the top stands for the next page and the
			// down icon at the bottom for the previous one.
			canvas.drawRect(_view_width - toolbar_size, 0, _view_width, _view_height, _tbar_paint);
			_tbar_paint.setAlpha(255);
			int toolbar_shift_width = (toolbar_size - _back_bmp.getWidth()) / 2;
			int toolbar_shift_height = (toolbar_size - _back_bmp.getHeight()) / 2;
			if(hasPrevPage())
				canvas.drawBitmap(_down_bmp, _view_width - toolbar_size + toolbar_shift_width, _view_height - toolbar_size + toolbar_shift_height, _tbar_paint);
			if(hasNextPage())
				canvas.drawBitmap(_up_bmp, _view_width - toolbar_size + toolbar_shift_width, toolbar_shift_height, _tbar_paint);
			
			canvas.drawBitmap(_circle_bmp, _view_width - toolbar_size + toolbar_shift_width, _view_height/2 - _back_bmp.getWidth()/2, _tbar_paint);
			
			_tbar_paint.setColor(_index_line_color);
			_tbar_paint.setTextSize(page_no_size);
			String page_txt = String.valueOf(_page_idx + 1);
			int page_txt_size = (int)_tbar_paint.measureText(page_txt);
			
			canvas.drawText(page_txt, _view_width - toolbar_size/2 - page_txt_size / 2, _view_height / 2 + page_no_size / 3, _tbar_paint);
		}
	}
	
	/**
	 * Returns true only when it has just revealed the toolbar. While the toolbar is showing no new
	 * timer is posted, so it hides eight seconds after it appeared, however many calls come in
	 * between.
	 */
	private boolean showToolBar() {
		if(!_show_toolbar) {
			_show_toolbar = true;
			postInvalidate();
			
			// The Handler is bound to the calling thread's looper, and the Runnable re-checks the
			// flag before hiding.
			new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	if(_show_toolbar) {
	            		_show_toolbar = false;
	            		postInvalidate();
	            	}
	            }
			}, TOOLBAR_DISPLAY_LENGTH);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a block address to a line: the block's own object if it is an LMLine, otherwise the
	 * object of the topmost ancestor whose parent chain has objects, if that is a line. Addresses
	 * of 0 or below, unknown blocks and chains ending in a non-line give null.
	 */
	private LMLine selectedObjAddr2Line(long selected_obj_addr) {
		LMLine line = null;
		
		if(selected_obj_addr > 0) {
			BookBlock bb = _screen_manager.findEleBB(selected_obj_addr);
			if(bb != null) {
				LMObj obj = bb._b_obj;
				
				if(obj != null && obj instanceof LMLine) {
					line = (LMLine)obj;
				} else {
					// The climb stops at the first parent that is null or carries no object, so it
					// returns the highest line, not the nearest one.
					while(bb._parent_bb != null &&
						  bb._parent_bb._b_obj != null) {
						obj = bb._parent_bb._b_obj;
						bb = bb._parent_bb;
					}
					if(obj != null && obj instanceof LMLine)
						line = (LMLine)obj;
				}
			}
		}
		
		return line;
	}
	
	/**
	 * Callbacks carry the current segment and page with a line index; the shown callers always
	 * pass 0 as mp3_word_idx.
	 */
	public interface Event {
		public void onPageSelected();
		public void onLongPressed(int seg_idx, int page_idx, int l_idx, String text);
		public void onQuickPlay(int seg_idx, int page_idx, int l_idx, int mp3_word_idx);
		public void onQuickRef(int seg_idx, int page_idx, int l_idx, int mp3_word_idx);
	}
	
	/**
	 * Parcel form of segment index, page index and big-mode flag.
	 */
	static class SavedState extends BaseSavedState {
		int _segment_idx;
		int _page_idx;
		boolean _big_mode;

		SavedState(Parcelable superState) {
			super(superState);
		}

		/**
		 * Fields are read in the same order writeToParcel writes them; any positive int reads as
		 * big mode.
		 */
		private SavedState(Parcel in) {
			super(in);
			_segment_idx = in.readInt();
			_page_idx = in.readInt();
			if(in.readInt() > 0)
				_big_mode = true;
			else
				_big_mode = false;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// Big mode is written as the int 1 or 0 after the two indices.
			super.writeToParcel(out, flags);
			
			out.writeInt(_segment_idx);
			out.writeInt(_page_idx);
			if(_big_mode)
				out.writeInt(1);
			else
				out.writeInt(0);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	/**
	 * Turns detector callbacks into page turns, links, highlights, zoom, pan and listener calls;
	 * the boolean each returns decides whether onTouchEvent's own handling also runs.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		
		/**
		 * The first tap while the toolbar is hidden only reveals it; with the toolbar up, a tap on
		 * a toolbar button acts and returns. Any tap not taken by a button goes on to hit-test the
		 * page.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if(!showToolBar()) {
				int action_type = _screen_manager.clickOnToolbar(e.getX(), e.getY());
				switch(action_type) {
				case ACTION_NEXT:
					doNextPage();
					return true;
				case ACTION_PREV:
					doPrevPage();
					return true;
				case ACTION_PAGE:
					if(_evt != null)
						_evt.onPageSelected();
					return true;
				default:
					break;
				}
			}
			
			int x = (int)e.getX();
			int y = (int)e.getY();
			// Maps the touch to bitmap coordinates in big mode, undoing onDraw's offset: page
			// 1600, view 800, _distance_x -200 and touch x 100 give 1600 - 800 + 100 - 200 = 700.
			if(_cur_scale > 1.0) {
				x = _page_width - _view_width + x + _distance_x;
				y += _distance_y;
			}
			_selected_obj_addr = _screen_manager.findObjectAddr(x, y);
			
			// A miss returns false, leaving the event to onTouchEvent's own handling.
			if(_selected_obj_addr <= 0)
				return false;
			
			BookBlock bb = _screen_manager.findEleBB(_selected_obj_addr);
			if(bb != null) {
				LMObj obj = bb._b_obj;
				
				// A hit directly on a line plays it from word 0; otherwise the chain of parents is
				// walked upward to the first linked line or linked item, which jumps to its
				// target.
				if(obj != null && obj instanceof LMLine) {
					LMLine l = (LMLine)obj;
					if(_evt != null)
						_evt.onQuickPlay(_segment_idx, _page_idx, l._idx, 0);
				} else {
					while(true) {
						if(obj != null) {
							if(obj instanceof LMLine) {
								LMLine l = (LMLine)obj;
								if(l.hasLink()) {
									int seg_idx = l.getLinkSegIdx();
									int page_idx = l.getLinkPageIdx();
									
									setSegment(seg_idx, page_idx);
									updatePage();
									break;
								}
							} else if(obj instanceof LMItem) {
								LMItem t = (LMItem)obj;
								if(t._seg_idx >= 0 && t._page_idx >= 0) {
									setSegment(t._seg_idx, t._page_idx);
									updatePage();
									break;
								}
							}
						}

						if(bb._parent_bb == null || bb._parent_bb._b_obj == null)
							break;
						obj = bb._parent_bb._b_obj;
						bb = bb._parent_bb;
					}

					if(obj != null && obj instanceof LMLine) {
						LMLine l = (LMLine)obj;
						if(l.hasLink()) {
							int seg_idx = l.getLinkSegIdx();
							int page_idx = l.getLinkPageIdx();
							
							setSegment(seg_idx, page_idx);
							updatePage();
						}
					}
				}
			}
			
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Toggles between scale 1.0 and 2.0, except when the toolbar is showing and the tap
			// falls inside its strip, at the bottom of the view on screen type 0 and at the right
			// edge on the other.
			if(!_show_toolbar || !(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT
					? e.getY() > _view_height - _screen_manager.getToolbarSize()
					: e.getX() > _view_width - _screen_manager.getToolbarSize())) {
				if(_cur_scale > 1.0) 
					_cur_scale = 1.0f;
				else
					_cur_scale = 2.0f;
				
				// updatePage zeroes the pan, so the zoomed page opens at its top right corner.
				_screen_manager.setScreenScale(_cur_scale);
				updatePage();
			}
			
			return true;
		}

		/**
		 * Highlights the line reached from the pressed block and reports it. The page is also
		 * redrawn when no line is found, so the pressed block's highlight still shows.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			int x = (int)e.getX();
			int y = (int)e.getY();
			if(_cur_scale > 1.0) {
				x = _page_width - _view_width + x + _distance_x;
				y += _distance_y;
			}
			_selected_obj_addr = _screen_manager.findObjectAddr(x, y);
			
			if(_selected_obj_addr != 0x00) {
				LMLine line = selectedObjAddr2Line(_selected_obj_addr);
				if(_page != null) {
					if(line != null) {
						_high_line_idx = line.getIdx();
						updatePage();
						
						if(_evt != null)
							_evt.onLongPressed(_segment_idx, _page_idx, _high_line_idx, "line words");
					}
				}
				updatePage();
			}
		}
		
		/**
		 * Only in big mode; offsets grow without limit during the drag, and the lift in
		 * onTouchEvent clamps them to the page. Positive distances, from the finger moving left or
		 * up, move the page left or up.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(_cur_scale > 1.0) {
				_distance_x += distanceX;
				_distance_y += distanceY;
				postInvalidate();
			}
			
			return true;
		}

		/**
		 * Active only at scale exactly 1.0. A swipe counts when the distance from the down point
		 * to the lift point, not the speed, exceeds 80 pixels on an axis. Horizontal tests come
		 * first in the portrait screen type, so a diagonal swipe turns the page; in the other
		 * screen type the vertical tests come first.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(_cur_scale == 1.0) { 
				float sensitivity = 80;
				
				if(_screen_manager.getScreenType() == BookScreenManager.SCREEN_PORTRAIT) {
					if((e1.getX() - e2.getX()) > sensitivity) {
						// manually scroll right to left
						doPrevPage();
					} else if((e2.getX() - e1.getX()) > sensitivity) {
						// manually scroll left to right
						doNextPage();
					} else if((e1.getY() - e2.getY()) > sensitivity){
						if(_evt != null) {
							_selected_obj_addr = _screen_manager.findObjectAddr((int)(e1.getX() + 0.5), (int)(e1.getY() + 0.5));
							if(_selected_obj_addr != 0x00) {
								LMLine line = selectedObjAddr2Line(_selected_obj_addr);
								if(_page != null) {
									if(line != null) {
										if(!_sec_mode)
											_evt.onQuickRef(_segment_idx, _page_idx, line._idx, 0);
										else
											_evt.onQuickPlay(_segment_idx, _page_idx, line._idx, 0);
									}
								}
							}
						}
					} else if((e2.getY() - e1.getY()) > sensitivity){
						if(_evt != null) {
							_selected_obj_addr = _screen_manager.findObjectAddr((int)(e1.getX() + 0.5), (int)(e1.getY() + 0.5));
							if(_selected_obj_addr != 0x00) {
								LMLine line = selectedObjAddr2Line(_selected_obj_addr);
								if(_page != null) {
									if(line != null) {
										if(!_sec_mode)
											_evt.onQuickPlay(_segment_idx, _page_idx, line._idx, 0);
										else
											_evt.onQuickRef(_segment_idx, _page_idx, line._idx, 0);
									}
								}
							}
						}
					}
				} else {
					// Here vertical swipes turn pages, bottom to top going forward, and horizontal
					// swipes fire the line callbacks.
					if((e1.getY() - e2.getY()) > sensitivity) {
						// manually scroll bottom to top
						doNextPage();
					} else if((e2.getY() - e1.getY()) > sensitivity) {
						// manually scroll top to bottom
						doPrevPage();
					} else if((e1.getX() - e2.getX()) > sensitivity){
						if(_evt != null) {
							_selected_obj_addr = _screen_manager.findObjectAddr((int)(e1.getX() + 0.5), (int)(e1.getY() + 0.5));
							if(_selected_obj_addr != 0x00) {
								LMLine line = selectedObjAddr2Line(_selected_obj_addr);
								if(_page != null) {
									if(line != null) {
										if(!_sec_mode)
											_evt.onQuickRef(_segment_idx, _page_idx, line._idx, 0);
										else
											_evt.onQuickPlay(_segment_idx, _page_idx, line._idx, 0);
									}
								}
							}
						}
					} else if((e2.getX() - e1.getX()) > sensitivity){
						if(_evt != null) {
							_selected_obj_addr = _screen_manager.findObjectAddr((int)(e1.getX() + 0.5), (int)(e1.getY() + 0.5));
							if(_selected_obj_addr != 0x00) {
								LMLine line = selectedObjAddr2Line(_selected_obj_addr);
								if(_page != null) {
									if(line != null) {
										if(!_sec_mode)
											_evt.onQuickPlay(_segment_idx, _page_idx, line._idx, 0);
										else
											_evt.onQuickRef(_segment_idx, _page_idx, line._idx, 0);
									}
								}
							}
						}
					}
				}
			}
			
			// In big mode the lift is left to onTouchEvent, which keeps the pan inside the page.
			return _cur_scale == 1.0;
		}
	}
}
