package com.solnofen.GuangLun;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.solnofen.GuangLun.data.MusicMaps;
import com.solnofen.GuangLun.utils.BookUtils;

import java.util.Locale;

/**
 * Holds the book helpers for the whole process; _book_lang is BOOK_LANG_TW unless the device locale
 * is zh_CN.
 */
public class GunagLunApp extends Application {

	// book content
	BookUtils		_book_utils	= null;
	MusicMaps		_s1_maps	= null;
	int					_book_lang	= BookUtils.BOOK_LANG_TW;

	@Override
	public void onCreate() {

		super.onCreate();
		Crashlytics.start(this);

		// get current language
		lang();

		// lang() must run first, because BookUtils is built with _book_lang.
		_book_utils = new BookUtils(this, _book_lang);
		_book_utils.initBookDB();
	}

	public BookUtils getBookUtils() {

		return _book_utils;
	}

	public int getBookLang() {

		return _book_lang;
	}

	/**
	 * Sets BOOK_LANG_CN only for an exact zh_CN default locale; zh_TW, plain zh and every other
	 * locale keep BOOK_LANG_TW.
	 */
	void lang() {

		Locale current = Locale.getDefault();
		if (current.equals(Locale.CHINA)
				|| current.equals(Locale.SIMPLIFIED_CHINESE)
				|| current.equals(Locale.PRC)) {
			_book_lang = BookUtils.BOOK_LANG_CN;
		}
	}

}
