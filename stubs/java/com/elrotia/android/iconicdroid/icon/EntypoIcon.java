/*
 * Stand-in for the iconicdroid library's Entypo icon set (not served by any registry): the icons
 * the app names, each a glyph that the raw/entypo font holds.
 */
package com.elrotia.android.iconicdroid.icon;

public enum EntypoIcon {
	CIRCLED_LEFT('\u25C0'),
	CIRCLED_RIGHT('\u25B6'),
	CIRCLED_UP('\u25B2'),
	CIRCLED_DOWN('\u25BC'),
	CALENDAR('\u25A6'),
	BACK_IN_TIME('\u21BA');

	private final char _glyph;

	EntypoIcon(char glyph) {
		_glyph = glyph;
	}

	public char getIconUtfValue() {
		return _glyph;
	}
}
