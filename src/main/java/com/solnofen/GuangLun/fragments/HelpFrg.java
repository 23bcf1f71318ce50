/*
 * Shows the help text in a padded TextView inside a ScrollView, so text longer than the screen can
 * be scrolled.
 */
package com.solnofen.GuangLun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solnofen.GuangLun.R;

/**
 * Help screen: how the screens are used.
 */
public class HelpFrg extends BaseMainFrg {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView txt = new TextView(getActivity());
		// The cast truncates 16 dp in pixels: a density of 1.5 gives 24, and 1.33 gives 21.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		txt.setPadding(pad, pad, pad, pad);
		txt.setText(R.string.help_text);
		ScrollView scroll = new ScrollView(getActivity());
		scroll.addView(txt);
		return scroll;
	}
}
