/*
 * Lets the user choose a segment of a book and a page in it through a spinner, a percent seek bar
 * and plus and minus buttons, then reports both indexes to OK. The constructor copies segment
 * names and sets up a last-page record per segment, with the given page for the given segment and
 * 0 for the rest. Changing segment saves the current page and restores the new segment's page; the
 * bar converts percent to a page index and back. Cancel dismisses without calling the event.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrotia.android.iconicdroid.IconicFontDrawable;
import com.elrotia.android.iconicdroid.icon.EntypoIcon;
import com.solnofen.GuangLun.R;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMSegment;

import java.util.ArrayList;

public class PageSelectDialog {
	public interface DEvent {
		public void OK(int seg_idx, int page_idx);
	}

	private DEvent _event = null;
	private Context _cxt = null;
	private LMBook _book;
	private AlertDialog ad;
	private Spinner _segment_spinner;
	private TextView _page_txt;
	private SeekBar _page_no_bar;
	private Button _ok_btn;
	private Button _cancel_btn;
	private View _minus_btn;
	private View _plus_btn;

	private int _cur_seg_idx;
	private int _cur_page_idx;

	/**
	 * Page count of the current segment. It is set only when the given segment index matches a
	 * segment, and otherwise stays 0.
	 */
	private int _page_num;

	// Last selected page of each segment
	private int[] _pages_idx = null;

	/**
	 * Only a drag in progress turns progress into a page, so setProgress calls made from a page
	 * index do not feed back into the page.
	 */
	boolean _on_touch = false;

	
	private ArrayList<LMSegment> _segments = new ArrayList<LMSegment>();
	private String[] _segment_names = null;
	
	public PageSelectDialog(Context cxt, DEvent event, LMBook book, int cseg_idx, int cpage_idx)
	{
		_cxt = cxt;
		_event = event;
		_book = book;
		_cur_seg_idx = cseg_idx;
		_cur_page_idx = cpage_idx;
		
		int seg_num = _book.seg_num;
		_segment_names = new String[seg_num];
		_pages_idx = new int[seg_num];
		for( int i = 0; i < seg_num; i ++ ) {
			LMSegment seg = _book.getSegment(i);
			_segments.add(seg);
			_segment_names[i] = seg._name;
			if( i == _cur_seg_idx ) {
				_page_num = seg._page_num;
				_pages_idx[i] = _cur_page_idx;
			} else {
				_pages_idx[i] = 0;
			}
		}
	}

	public void prompt()
	{
		View content_view;
		LayoutInflater inflater = null;


		inflater = LayoutInflater.from(_cxt);
		content_view = inflater.inflate(R.layout.dlg_page_select, null);

		AlertDialog.Builder alert_builder = new AlertDialog.Builder(_cxt);
		alert_builder.setView(content_view);
		alert_builder.setTitle(R.string.select_page);

		_segment_spinner = (Spinner) content_view.findViewById(R.id.segment_spinner);
		_page_txt = (TextView) content_view.findViewById(R.id.page_text);
		_ok_btn = (Button) content_view.findViewById(R.id.ok);
		_cancel_btn = (Button) content_view.findViewById(R.id.cancel);
		_plus_btn = content_view.findViewById(R.id.plus);
		_minus_btn = content_view.findViewById(R.id.minus);
		_page_no_bar = (SeekBar) content_view.findViewById(R.id.page_value);

		IconicFontDrawable plus_d = new IconicFontDrawable(content_view.getContext());                
		plus_d.setIcon(EntypoIcon.CIRCLED_UP);
		plus_d.setIconColor(Color.BLUE);

		IconicFontDrawable minus_d = new IconicFontDrawable(content_view.getContext());                
		minus_d.setIcon(EntypoIcon.CIRCLED_DOWN);
		minus_d.setIconColor(Color.BLUE);
		// setBackground exists only from Jelly Bean on, so older versions use the deprecated call.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			_plus_btn.setBackgroundDrawable(plus_d);
			_minus_btn.setBackgroundDrawable(minus_d);
		} else {
			_plus_btn.setBackground(plus_d);
			_minus_btn.setBackground(minus_d);
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(content_view.getContext(), android.R.layout.simple_spinner_item, _segment_names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_segment_spinner.setAdapter(adapter);

		_segment_spinner.setSelection(_cur_seg_idx);
		_segment_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Only a change to a different segment saves and restores pages, so reselecting
				// the same one keeps the current page.
				if( position != _cur_seg_idx ) {
					_pages_idx[_cur_seg_idx] = _cur_page_idx;
					_cur_seg_idx = position;
					_cur_page_idx = _pages_idx[_cur_seg_idx];
					_page_num = _segments.get(_cur_seg_idx)._page_num;
					updatePageBarByPageIdx();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
		// Percent of the page count, as updatePageBarByPageIdx sets it, guarded against zero pages.
		// For example, index 4 of 10 gives 50.
		_page_no_bar.setProgress((_page_num != 0) ? (_cur_page_idx + 1) * 100 / _page_num : 0);
		_page_no_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				_on_touch = false;
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				_on_touch = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if( _on_touch ) 
					updatePageByProgress(progress);
			}
		});
		
		_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if( _event != null )
					_event.OK(_cur_seg_idx, _cur_page_idx);
				ad.dismiss();
			}
		});
		
		_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
			}
		});
		_plus_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops at the last page, so the index stays below _page_num.
				if( _cur_page_idx < _page_num - 1 ) {
					_cur_page_idx ++;
					updatePageBarByPageIdx();
				}
			}
		});
		_minus_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( _cur_page_idx > 0 ) {
					_cur_page_idx --;
					updatePageBarByPageIdx();
				}
			}
		});
		
		_page_txt.setText(getPageTextString(_cur_page_idx));
		
		ad = alert_builder.create();
		ad.show();
	}
	
	private void updatePageByProgress(int progress) {
		// Converts percent to a zero-based index and clamps it. For example, 10 pages at 50 give
		// 4, shown as "5 / 10"; 0 gives -1, clamped to 0.
		_cur_page_idx = _page_num * progress / 100 - 1;
		if( _cur_page_idx >= _page_num ) 
			_cur_page_idx = _page_num - 1;
		if( _cur_page_idx < 0 ) 
			_cur_page_idx = 0;
		_page_txt.setText(getPageTextString(_cur_page_idx));
	}
	
	private void updatePageBarByPageIdx() {
		// Integer division rounds down, so a round trip lands on the same page, e.g. index 0 of 3
		// gives 33, and 33 maps back to 3 * 33 / 100 - 1 = 0.
		_page_no_bar.setProgress((_cur_page_idx + 1) * 100 / _page_num);
		_page_txt.setText(getPageTextString(_cur_page_idx));
	}

	private String getPageTextString(int page_idx) {
		// Shows the page one-based, e.g. index 0 of 12 gives "1 / 12".
		return String.valueOf(page_idx + 1) + " / " + String.valueOf(_page_num);
	}
}
