/*
 * Shows a padded TextView with the app name, " v" and the build's version name, then a blank line
 * and the about text.
 */
package com.solnofen.GuangLun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solnofen.GuangLun.BuildConfig;
import com.solnofen.GuangLun.R;

/**
 * About screen: the app's name, its version and what it reads.
 */
public class AboutFrg extends BaseMainFrg {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView txt = new TextView(getActivity());
		// 16 dp in pixels: a density of 2.0 gives 32 pixels of padding on each side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		txt.setPadding(pad, pad, pad, pad);
		txt.setText(getString(R.string.app_name) + " v" + BuildConfig.VERSION_NAME + "\n\n"
				+ getString(R.string.about_text));
		return txt;
	}
}
