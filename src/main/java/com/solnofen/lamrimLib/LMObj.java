/*
 * Base for the library's objects, carrying a type code and a long address field.
 */
package com.solnofen.lamrimLib;

public class LMObj {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BOOK = 1;
	public static final int TYPE_SEGMENT = 2;
	public static final int TYPE_PAGE = 3;
	public static final int TYPE_LINE = 4;
	public static final int TYPE_ITEM = 5;
	public static final int TYPE_WORD = 6;
	public static final int TYPE_CATALOG = 7;
	public static final int TYPE_EXPLANATION = 8;

	public static final int TYPE_MAP2A = 21;
	public static final int TYPE_MAP2B = 22;

	public static final int TYPE_FIND_RESULT = 99;
	public static final int TYPE_TOKEN = 31;
	
	/**
	 * Each subclass constructor overwrites this with its own code; a plain LMObj stays TYPE_NONE.
	 */
	public int      _obj_type = TYPE_NONE;
	public long     _it_addr = 0;
	
	public LMObj() {
		_obj_type = TYPE_NONE;
	}
	
	final public static String FIELD_OBJ_TYPE = "obj_type";
	final public static String FIELD_IT_ADDR = "it_addr";
}
