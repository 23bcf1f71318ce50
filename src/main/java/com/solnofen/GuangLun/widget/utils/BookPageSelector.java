/*
 * Holds a selection flag, a full-page flag and a line range.
 */
package com.solnofen.GuangLun.widget.utils;

public class BookPageSelector {
	public boolean _selected = false;
	public boolean _full_page = true;
	public int _start_line = 0;
	public int _end_line = -1;
}
