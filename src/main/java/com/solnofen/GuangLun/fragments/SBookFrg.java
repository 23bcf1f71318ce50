/*
 * Shows one book in a BookView, opens it at a given segment and page, can mark a range of lines,
 * and keeps the action bar title in step with the current segment. The start position and
 * selection come from the arguments in onCreate. onCreateView builds a new BookView, and
 * onActivityCreated then applies the saved state, position, mode and selection to it, so no call
 * that touches the view may come before onCreateView. Taps and long presses on the view open a
 * page picker or an action dialog, or jump straight to the first audio or reverse-reference
 * mapping that the hosting GuangLunWnd has open for the touched line.
 */
package com.solnofen.GuangLun.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solnofen.GuangLun.GuangLunWnd;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtilsImpl;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.utils.Consts;
import com.solnofen.GuangLun.widget.BookView;
import com.solnofen.GuangLun.widget.PageSelectDialog;
import com.solnofen.GuangLun.widget.ScheduleActionDialog;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMMap2A;
import com.solnofen.lamrimLib.LMMap2B;
import com.solnofen.lamrimLib.LMSegment;

import java.util.ArrayList;

public class SBookFrg extends BaseMainFrg {
	/**
	 * Argument keys for the start position, read in onCreate.
	 */
	public static String BUNDLE_SEG_IDX = "seg_idx";
	public static String BUNDLE_PAGE_IDX = "page_idx";
	
	/**
	 * Keys for an optional selected range; the six index keys are read only when the has_selected
	 * flag is true.
	 */
	public static String BUNDLE_HAS_SELECTED = "has_selected";
	public static String BUNDLE_FROM_SEG_IDX = "from_seg_idx";
	public static String BUNDLE_FROM_PAGE_IDX = "from_page_idx";
	public static String BUNDLE_FROM_LINE_IDX = "from_line_idx";
	public static String BUNDLE_TO_SEG_IDX = "to_seg_idx";
	public static String BUNDLE_TO_PAGE_IDX = "to_page_idx";
	public static String BUNDLE_TO_LINE_IDX = "to_line_idx";
	
	private BookView _book_view = null;
	private LMBook _book;
	private LMBook _parent_book;
	/**
	 * Position to open at; _segment_idx also drives the title, while getCurSegmentIdx and
	 * getCurPageIdx read the live view instead.
	 */
	private int _segment_idx = 0;
	private int _page_idx = 0;
	
	private boolean _has_selected = false;
	private int _from_seg_idx = 0;
	private int _from_page_idx = 0;
	private int _from_line_idx = 0;
	private int _to_seg_idx = 0;
	private int _to_page_idx = 0;
	private int _to_line_idx = 0;

	private boolean _big_mode = false;
	private BookNotesProviderUtilsImpl _bnp_util;
	private FrameLayout _book_scroll_view;
	
	private Bundle _save_state = null;

	/**
	 * The no-argument constructor leaves the book null, and then updateABTitle sets nothing and
	 * the page picker does not open.
	 */
	public SBookFrg(LMBook book, LMBook parent_book) {
		this._book = book;
		this._parent_book = parent_book;
	}
	
	public SBookFrg() {
		this(null, null);
	}
	
	/**
	 * Needs the view built in onCreateView; the segment is recorded first so that updateABTitle
	 * names the new segment.
	 */
	public void setPage(int seg_idx, int page_idx) {
		this._segment_idx = seg_idx;
		_book_view.setSegment(seg_idx, page_idx);
		
		updateABTitle();
	}
	
	/**
	 * Title is "book name-segment name", or the book name alone when the segment name is empty;
	 * for example, segment "A" of book "B" gives "B-A". The cast requires the host activity to be
	 * a GuangLunWnd.
	 */
	public void updateABTitle() {
		if (_book != null) {
			LMSegment s = _book.getSegment(_segment_idx);
			String ss = s.getName();
			if (ss == null || TextUtils.isEmpty(ss)) {
				((GuangLunWnd)getActivity()).getSupportActionBar().setTitle(_book.name);
			} else {
				((GuangLunWnd)getActivity()).getSupportActionBar().setTitle(_book.name + "-" + ss);
			}
		}
	}
	
	public int getCurSegmentIdx() { return _book_view.getSegmentIdx(); }
	public int getCurPageIdx() { return _book_view.getPageIdx(); }
	
	/**
	 * Does nothing before the view exists, and unlike the selection from the arguments it is not
	 * kept to be applied later.
	 */
	public void setSelected(int from_seg_idx, int from_page_idx, int from_line_idx,
			int to_seg_idx, int to_page_idx, int to_line_idx) {
		if (_book_view != null) {
			_book_view.setSelected(from_seg_idx, from_page_idx, from_line_idx,
					to_seg_idx, to_page_idx, to_line_idx);
		}
	}
	
	public void clearSelected() {
		if (_book_view != null) {
			_book_view.clearSelected();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys read as 0, so without arguments the book opens at segment 0, page 0,
			// with nothing selected.
			_segment_idx = bundle.getInt(BUNDLE_SEG_IDX, 0);
			_page_idx = bundle.getInt(BUNDLE_PAGE_IDX);

			_has_selected = bundle.getBoolean(BUNDLE_HAS_SELECTED);
			if (_has_selected) {
				_from_seg_idx = bundle.getInt(BUNDLE_FROM_SEG_IDX);
				_from_page_idx = bundle.getInt(BUNDLE_FROM_PAGE_IDX);
				_from_line_idx = bundle.getInt(BUNDLE_FROM_LINE_IDX);
				_to_seg_idx = bundle.getInt(BUNDLE_TO_SEG_IDX);
				_to_page_idx = bundle.getInt(BUNDLE_TO_PAGE_IDX);
				_to_line_idx = bundle.getInt(BUNDLE_TO_LINE_IDX);
			}
		}
		
		// Created before onCreateView because the BookView constructor takes it.
		_bnp_util = new BookNotesProviderUtilsImpl(this.getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before the view exists, since the title depends only on the book and _segment_idx.
		updateABTitle();

		View vRoot = inflater.inflate(R.layout.frg_book_view, null);
		_book_scroll_view = (FrameLayout)vRoot.findViewById(R.id.book_view);

		// A new view is made on every onCreateView, which is why position, mode and selection are
		// applied again in onActivityCreated.
		_book_view = new BookView(this.getActivity(), _book, true, _bnp_util);
		ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		_book_scroll_view.addView(_book_view, params);

		// Keeps the screen from dimming while this layout is shown.
		vRoot.setKeepScreenOn(true);
		_save_state = null;
		return vRoot;
	}

	// Called once the Activity has been created.
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		// A position in the saved state overrides the one from the arguments; without one the
		// arguments' position stays. The selection still comes only from the arguments.
		if (savedState != null) {
			_segment_idx = savedState.getInt(Consts.SAVED_SEGMENT_IDX, _segment_idx);
			_page_idx =  savedState.getInt(Consts.SAVED_PAGE_IDX, _page_idx);
			_big_mode = savedState.getBoolean(Consts.SAVED_BIG_MODE, _big_mode);
		} 

		// The page is positioned and its mode set first, then the selection is applied to it.
		_book_view.setSegment(_segment_idx, _page_idx);
		_book_view.setBigMode(_big_mode);
		if (_has_selected) {
			_book_view.setSelected(_from_seg_idx, _from_page_idx, _from_line_idx,
					_to_seg_idx, _to_page_idx, _to_line_idx);
		}
		
		_book_view.setItemClick(new BookView.Event() {
			@Override
			public void onPageSelected() {
				// The page picker needs a book to list pages from.
				if (_book == null) return;
				
				int seg_idx =  _book_view.getSegmentIdx();
				int page_idx =  _book_view.getPageIdx();

				// The picker starts at the live position, and its OK result comes back through
				// _page_select_event to setPage.
				PageSelectDialog ps_dialog = new PageSelectDialog(SBookFrg.this.getActivity(), 
						_page_select_event,  _book, seg_idx, page_idx);
				ps_dialog.prompt();
			}

			@Override
			public void onLongPressed(int seg_idx, int page_idx, int line_idx, String words) {
				// Each list stays null when the host is not a GuangLunWnd or has no matching
				// mapping open, and the dialog then gets null for it.
				ArrayList<LMMap2A> map2a_list = null;
				ArrayList<LMMap2B> map2b_list = null;
				
				Activity act = SBookFrg.this.getActivity();
				if (act instanceof GuangLunWnd) {
					// Lookups are keyed by the open mapping's idx plus the pressed segment, page
					// and line.
					if ( ((GuangLunWnd)act)._open_sec_map_audio != null)
						map2a_list = LMBook.findMap2As(((GuangLunWnd)act)._open_sec_map_audio.idx, seg_idx, page_idx, line_idx);
					if (((GuangLunWnd)act)._open_map_sec_book != null) 
						map2b_list = LMBook.findRevMap2Bs(((GuangLunWnd)act)._open_map_sec_book.idx, seg_idx, page_idx, line_idx);
				}
				
				ScheduleActionDialog sa_dlg = new ScheduleActionDialog(SBookFrg.this.getActivity(), 
						_schedule_action_event, true, _book, _parent_book, null, map2a_list, map2b_list, words);
				sa_dlg.prompt();
			}

			@Override
			public void onQuickPlay(int seg_idx, int page_idx, int line_idx, int word_idx) {
				Activity act = SBookFrg.this.getActivity();
				if (act instanceof GuangLunWnd) {
					if (((GuangLunWnd)act)._open_sec_map_audio != null) {
						ArrayList<LMMap2A> map2a_list = 
								LMBook.findMap2As(((GuangLunWnd)act)._open_sec_map_audio.idx, seg_idx, page_idx, line_idx);
						// Only the first match is played; a null or empty result does nothing.
						if (map2a_list != null && map2a_list.size()>0)
							((GuangLunWnd)act).doAddMap2A(2, map2a_list.get(0));
					}
				}
			}

			@Override
			public void onQuickRef(int seg_idx, int page_idx, int line_idx, int word_idx) {
				Activity act = SBookFrg.this.getActivity();
				if (act instanceof GuangLunWnd) {
					if (((GuangLunWnd)act)._open_map_sec_book != null) {
						ArrayList<LMMap2B> map2b_list = 
								LMBook.findRevMap2Bs(((GuangLunWnd)act)._open_map_sec_book.idx, seg_idx, page_idx, line_idx);
						// Only the first reverse mapping is followed; a null or empty result does
						// nothing.
						if (map2b_list != null && map2b_list.size()>0)
							((GuangLunWnd)act).doReverseMap2B(map2b_list.get(0));
					}
				}
			}
			
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	//////////
	// event
	private PageSelectDialog.DEvent _page_select_event = new PageSelectDialog.DEvent() {
		@Override
		public void OK(int seg_idx, int page_idx) {
			// Moves the view and shows the picked segment in the title.
			setPage(seg_idx, page_idx);
		}
	};
	
	/**
	 * Choosing move or create in the dialog does nothing in this fragment.
	 */
	ScheduleActionDialog.DEvent _schedule_action_event = new ScheduleActionDialog.DEvent() {
		@Override
		public void move(Schedule schedule) {
		}

		@Override
		public void create(Schedule schedule) {
		}

		@Override
		public void play(LMMap2A map2a) {
			// The view's highlighted line is cleared on both play and cancel, but not on go.
			_book_view.clearHighLine();
			if (SBookFrg.this.getActivity() instanceof GuangLunWnd)
				((GuangLunWnd)SBookFrg.this.getActivity()).doAddMap2A(2, map2a);
		}

		@Override
		public void cancel() {
			_book_view.clearHighLine();
		}
		
		@Override
		public void go(LMMap2B map2b) {
			if (SBookFrg.this.getActivity() instanceof GuangLunWnd) {
				GuangLunWnd gw = ((GuangLunWnd)SBookFrg.this.getActivity());
				gw.doReverseMap2B(map2b);
			}
		}
	};
}
