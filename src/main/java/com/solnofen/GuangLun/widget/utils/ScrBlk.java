/*
 * Lays out a screen window as a grid of cells inside margins, with a square word centered in each
 * cell, and turns word positions into pixel points. In portrait type a line is a column counted
 * from the right, with words going down it; otherwise a line is a row from the top, with words
 * going right. The index-based getX and getY split the index and call the line/position forms, and
 * is_sym picks an alternate point on cell or line boundaries.
 */
package com.solnofen.GuangLun.widget.utils;

import android.graphics.Point;
import android.graphics.Rect;

public class ScrBlk {
	public Rect _wnd = new Rect();
	public int _scr_type;
	public int _ud_space;
	public int _lr_space;
	public int _grid_x_width;
	public int _grid_y_width;
	public int _grid_x_num;
	public int _grid_y_num;
	
	/**
	 * Side of the word square; _w_ud_space and _w_lr_space are the gaps that center it in a cell.
	 */
	public int _w_s;
	public int _w_ud_space;
	public int _w_lr_space;
	
	public ScrBlk() {
	}
	
	public void copy(ScrBlk sb) {
		_wnd.top = sb._wnd.top;
		_wnd.bottom = sb._wnd.bottom;
		_wnd.left = sb._wnd.left;
		_wnd.right = sb._wnd.right;
		
		_scr_type = sb._scr_type;
		_ud_space = sb._ud_space;
		_lr_space = sb._lr_space;
		_grid_x_width = sb._grid_x_width;
		_grid_y_width = sb._grid_y_width;
		_grid_x_num = sb._grid_x_num;
		_grid_y_num = sb._grid_y_num;
		
		_w_s = sb._w_s;
		_w_ud_space = sb._w_ud_space;
		_w_lr_space = sb._w_lr_space;
	}
	
	/**
	 * Only the window grows; the grid and spacing fields are left unchanged.
	 */
	public void or(ScrBlk sb) {
		_wnd.union(sb._wnd);
	}
	
	/**
	 * Keeps the top-left corner, the type and the counts, scales each length by dv with
	 * truncation, then rebuilds bottom, right and the word gaps: with dv 1.5, a cell height of 40
	 * and a word size of 30 give 60 and 45, and a gap of (60-45)/2 = 7.
	 */
	public void scale(ScrBlk sb, double dv) {
		_wnd.top = sb._wnd.top;
		_wnd.left = sb._wnd.left;
		
		_scr_type = sb._scr_type;
		_ud_space = (int) (sb._ud_space * dv);
		_lr_space = (int) (sb._lr_space * dv);
		_grid_x_width = (int) (sb._grid_x_width * dv);
		_grid_y_width = (int) (sb._grid_y_width * dv);
		_grid_x_num = sb._grid_x_num;
		_grid_y_num = sb._grid_y_num;
		
		_wnd.bottom = _wnd.top + _ud_space * 2 + _grid_y_width * _grid_y_num;
		_wnd.right = _wnd.left + _lr_space * 2 + _grid_x_width * _grid_x_num;
		
		_w_s = (int) (sb._w_s * dv);
		_w_ud_space = (_grid_y_width - _w_s) / 2;
		_w_lr_space = (_grid_x_width - _w_s) / 2;
	}
	
	public int getCenterX() {
		return (_wnd.left + _wnd.right) / 2;
	}
	
	public int getCenterY() {
		return (_wnd.top + _wnd.bottom) / 2;
	}
	
	public int getX(int widx, boolean is_sym) {
		int lth;
		int wth;
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			lth = widx / _grid_y_num;
			wth = widx % _grid_y_num;
		}
		else {
			lth = widx / _grid_x_num;
			wth = widx % _grid_x_num;
		}
		return getX(lth, wth, is_sym);
	}
	
	public int getY(int widx, boolean is_sym) {
		int lth;
		int wth;
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			lth = widx / _grid_y_num;
			wth = widx % _grid_y_num;
		}
		else {
			lth = widx / _grid_x_num;
			wth = widx % _grid_x_num;
		}
		return getY(lth, wth, is_sym);
	}
	
	/**
	 * Without is_sym this is the left edge of the word square in its cell. With is_sym it is the
	 * square's right edge in portrait, or the cell's left edge otherwise, and position 0 on any
	 * line after the first is placed as the end of the previous line.
	 */
	public int getX(int lth, int wth, boolean is_sym) {
		int sx;
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sx = _wnd.right - _lr_space;
			if (is_sym) {
				if (wth == 0 && lth > 0)
					lth -= 1;
				sx -= _grid_x_width * lth + _w_lr_space;
			}
			else
				sx = sx - _grid_x_width * (lth + 1) + _w_lr_space;
		}
		else {
			sx = _wnd.left + _lr_space;
			if (is_sym) {
				if (wth == 0 && lth > 0)
					wth = _grid_x_num;
				sx += _grid_x_width * wth;
			}
			else
				sx = sx  + _grid_x_width * wth + _w_lr_space;
		}
		return sx;
	}
	
	/**
	 * Without is_sym this is the bottom of the word square, one gap above the cell bottom. With
	 * is_sym, portrait gives the cell top and landscape the row bottom, and the same line-start
	 * case gives the bottom of the previous column or row.
	 */
	public int getY(int lth, int wth, boolean is_sym) {
		int sy;
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sy = _wnd.top + _ud_space;
			if (is_sym) {
				if (wth == 0 && lth > 0) 
					wth = _grid_y_num;
				sy += _grid_y_width * wth;
			}
			else 
				sy = sy  + _grid_y_width * (wth + 1) - _w_ud_space;
		}
		else {
			sy = _wnd.top + _ud_space;
			if (is_sym) {
				if (wth == 0 && lth > 0)
					lth -= 1;
				sy += _grid_y_width * (lth + 1);
			}
			else
				sy = sy + _grid_y_width * (lth + 1) - _w_ud_space;
		}
		return sy;
	}
	
	/**
	 * x and y share lth and wth, so the start-of-line test is taken once, before the x step
	 * changes them.
	 */
	public Point getWordXY(int lth, int wth, boolean is_sym) {
		Point p = new Point();
		int sx, sy;
		// In landscape the is_sym point here is the cell's right edge and the row top, unlike getX
		// and getY, and a line start maps to the right end and top of the previous row.
		boolean line_start = (wth == 0 && lth > 0);
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sx = _wnd.right - _lr_space;
			if (is_sym) {
				if (line_start)
					lth -= 1;
				sx -= _grid_x_width * lth + _w_lr_space;
			}
			else
				sx = sx - _grid_x_width * (lth + 1) + _w_lr_space;
		}
		else {
			sx = _wnd.left + _lr_space;
			if (is_sym) {
				if (line_start)
					wth = _grid_x_num - 1;
				sx += _grid_x_width * (wth + 1);
			}
			else
				sx = sx  + _grid_x_width * wth + _w_lr_space;
		}
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sy = _wnd.top + _ud_space;
			if (is_sym) {
				if (line_start) 
					wth = _grid_y_num;
				sy += _grid_y_width * wth;
			}
			else 
				sy = sy  + _grid_y_width * (wth + 1) - _w_ud_space;
		}
		else {
			sy = _wnd.top + _ud_space;
			if (is_sym) {
				if (line_start)
					lth -= 1;
				sy += _grid_y_width * (lth);
			}
			else
				sy = sy + _grid_y_width * (lth + 1) - _w_ud_space;
		}
		p.set(sx, sy);
		return p;
	}
	
	/**
	 * Places a point midway in the word gap: to the right of the word at the cell's vertical
	 * middle in portrait, and above the word at the cell's horizontal middle otherwise.
	 */
	public Point getWordExtraCenter(int lth, int wth) {
		Point p = new Point();
		int sx, sy = 0;
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sx = _wnd.right - _lr_space;
			sx -= _grid_x_width * lth + _w_lr_space / 2;
		}
		else {
			sx = _wnd.left + _lr_space;
			sx += _grid_x_width * wth + _grid_x_width / 2;
		}
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sy = _wnd.top + _ud_space;
			sy += _grid_y_width * wth + _grid_y_width / 2;
		}
		else {
			sy = _wnd.top + _ud_space;
			sy += _grid_y_width * lth + _w_ud_space / 2;
		}
		p.set(sx, sy);
		return p;
	}
	
	/**
	 * Ends of a rule along the grid edge where lines start: the right edge down the grid height in
	 * portrait, and the top edge across the grid width otherwise.
	 */
	public Point[] getWordExtraLine() { //시작 과 끝 설정.
		int sx, sy;
		Point[] p2 = new Point[2];
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sx = _wnd.right - _lr_space;
			Point p0 = new Point();
			Point p1 = new Point();
			p0.x = sx;
			p0.y = _wnd.top + _ud_space;
			p1.x = sx;
			p1.y = _wnd.bottom - _ud_space;
			p2[0] = p0;
			p2[1] = p1;
		}
		else {
			sy = _wnd.top + _ud_space;
			Point p0 = new Point();
			Point p1 = new Point();
			p0.x = _wnd.left + _lr_space;
			p0.y = sy;
			p1.x = _wnd.right - _lr_space;
			p1.y = sy;
			p2[0] = p0;
			p2[1] = p1;
		}
		return p2;
	}
	
	/**
	 * Two rules enclosing the margin beside that edge, with points 0 and 1 on the window edge and
	 * points 2 and 3 on the grid edge.
	 */
	public Point[] getWordExtraLine2() {
		int sx;
		Point[] p4 = new Point[4];
		if (_scr_type == BookScreenManager.SCREEN_PORTRAIT) {
			sx = _wnd.right - _lr_space/2;
			Point p0 = new Point();
			Point p1 = new Point();
			Point p2 = new Point();
			Point p3 = new Point();
			p0.x = _wnd.right;
			p0.y = _wnd.top + _ud_space;
			p1.x = _wnd.right;
			p1.y = _wnd.bottom - _ud_space;
			p2.x = _wnd.right - _lr_space;
			p2.y = _wnd.top + _ud_space;
			p3.x = _wnd.right - _lr_space;
			p3.y = _wnd.bottom - _ud_space;
			p4[0] = p0;
			p4[1] = p1;
			p4[2] = p2;
			p4[3] = p3;
		}
		else {
			Point p0 = new Point();
			Point p1 = new Point();
			Point p2 = new Point();
			Point p3 = new Point();
			p0.x = _wnd.left + _lr_space;
			p0.y = _wnd.top;
			p1.x = _wnd.right - _lr_space;
			p1.y = _wnd.top;
			p2.x = _wnd.left + _lr_space;
			p2.y = _wnd.top + _ud_space;
			p3.x = _wnd.right - _lr_space;
			p3.y = _wnd.top + _ud_space;
			p4[0] = p0;
			p4[1] = p1;
			p4[2] = p2;
			p4[3] = p3;
		}
		return p4;
	}
}
