/*
 * Wraps a named shared preferences file, opened in multi-process mode, and hands it out through
 * getPref.
 */
package com.solnofen.GuangLun.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
	protected SharedPreferences _pref;
	protected Context _ctx;
	public PrefUtils(Context ctx, String pref_name) 
	{
		_ctx = ctx;
		_pref = _ctx.getSharedPreferences(pref_name, Context.MODE_MULTI_PROCESS );
	}

	public SharedPreferences getPref() { return _pref; }
}
