package com.solnofen.GuangLun.widget.numberPicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The number picker TimeIdxDialog inflates from dlg_time_idx; the platform picker does the work.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
