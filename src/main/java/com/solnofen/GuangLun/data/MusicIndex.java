/*
 * One index entry: an id with an offset and length.
 */
package com.solnofen.GuangLun.data;

public class MusicIndex {
	public int _mid;
	public int _offset;
	public int _length;
}
