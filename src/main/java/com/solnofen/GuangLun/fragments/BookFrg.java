/*
 * Shows an LMBook in a BookView placed inside a FrameLayout, restores reading position, big mode
 * and a selected range, and routes the view's gestures either to page and schedule dialogs or to
 * the host GuangLunWnd. Set-up is split across the lifecycle in a fixed order: onCreate reads the
 * arguments and builds the notes helper, onCreateView builds the view and picks up held or saved
 * state, and onActivityCreated applies that state and wires the event handlers. onDestroyView
 * keeps a snapshot in _save_state for a view recreated on the same instance, and
 * onSaveInstanceState writes both flat keys and that nested bundle for recreation by the system.
 */
package com.solnofen.GuangLun.fragments;

import android.app.Activity;
import android.os.Bundle;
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

import java.util.ArrayList;

public class BookFrg extends BaseMainFrg {
    /**
     * Argument keys read in onCreate; the six from/to keys are read only when BUNDLE_HAS_SELECTED
     * is true.
     */
    public static String BUNDLE_SEG_IDX = "seg_idx";
    public static String BUNDLE_PAGE_IDX = "page_idx";
    public static String BUNDLE_HAS_SELECTED = "has_selected";
    public static String BUNDLE_FROM_SEG_IDX = "from_seg_idx";
    public static String BUNDLE_FROM_PAGE_IDX = "from_page_idx";
    public static String BUNDLE_FROM_LINE_IDX = "from_line_idx";
    public static String BUNDLE_TO_SEG_IDX = "to_seg_idx";
    public static String BUNDLE_TO_PAGE_IDX = "to_page_idx";
    public static String BUNDLE_TO_LINE_IDX = "to_line_idx";

    private LMBook _book;
    private LMBook _map2a;
    private LMBook _secbook;
    private FrameLayout _book_scroll_view;
    private BookView _book_view = null;
    private BookNotesProviderUtilsImpl _bnp_util;
    /**
     * Start position; it is overwritten by held or saved state and applied to the view in
     * onActivityCreated.
     */
    private int _segment_idx = 0;
    private int _page_idx = 0;

    /**
     * Selected range from the arguments; it is reapplied every time the view is created, because
     * _has_selected is never reset.
     */
    private boolean _has_selected = false;
    private int _from_seg_idx = 0;
    private int _from_page_idx = 0;
    private int _from_line_idx = 0;
    private int _to_seg_idx = 0;
    private int _to_page_idx = 0;
    private int _to_line_idx = 0;
    private boolean _big_mode = false;

    /**
     * Snapshot taken in onDestroyView and consumed then cleared in the next onCreateView of the
     * same instance.
     */
    private Bundle _save_state = null;

    /**
     * With this constructor all three books are null, so no title is set and the BookView is built
     * without a book.
     */
    public BookFrg() //for Android
    {
        this(null, null, null);
    }

    public BookFrg(LMBook book, LMBook map2a, LMBook secbook)
    {
        _book = book;
        _map2a = map2a;
        _secbook = secbook;
    }

    /**
     * Callable only after onCreateView has created _book_view.
     */
    public void setPage(int seg_idx, int page_idx)
    {
        _book_view.setSegment(seg_idx, page_idx);
    }

    /**
     * Reads from the view, so it reflects the user's paging rather than the _segment_idx field.
     */
    public int getCurSegmentIdx() { return _book_view.getSegmentIdx(); }

    public int getCurPageIdx() { return _book_view.getPageIdx(); }

    /**
     * No-op before the view exists, and in that case the range is not kept for later.
     */
    public void setSelected(int from_seg_idx, int from_page_idx, int from_line_idx,
                            int to_seg_idx, int to_page_idx, int to_line_idx)
    {
        if (_book_view != null)
            _book_view.setSelected(from_seg_idx, from_page_idx, from_line_idx,
                to_seg_idx, to_page_idx, to_line_idx);
    }

    public void clearSelected()
    {
        if (_book_view != null)
            _book_view.clearSelected();
    }

    /**
     * Jumps the view to the segment and page chosen in PageSelectDialog.
     */
    private PageSelectDialog.DEvent _page_select_event = new PageSelectDialog.DEvent() {
        @Override
        public void OK(int seg_idx, int page_idx) {
            _book_view.setSegment(seg_idx, page_idx);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Both calls default to 0, so the explicit default changes nothing.
            _segment_idx = bundle.getInt(BUNDLE_SEG_IDX, 0);
            _page_idx = bundle.getInt(BUNDLE_PAGE_IDX);
            _has_selected = bundle.getBoolean(BUNDLE_HAS_SELECTED);
            if (_has_selected)
            {
                _from_seg_idx = bundle.getInt(BUNDLE_FROM_SEG_IDX);
                _from_page_idx = bundle.getInt(BUNDLE_FROM_PAGE_IDX);
                _from_line_idx = bundle.getInt(BUNDLE_FROM_LINE_IDX);
                _to_seg_idx = bundle.getInt(BUNDLE_TO_SEG_IDX);
                _to_page_idx = bundle.getInt(BUNDLE_TO_PAGE_IDX);
                _to_line_idx = bundle.getInt(BUNDLE_TO_LINE_IDX);
            }
        }

        // Created here so it already exists when onCreateView hands it to the BookView.
        _bnp_util = new BookNotesProviderUtilsImpl(this.getActivity());
    }

    /**
     * move updates and create inserts the schedule, then both clear the highlighted line and ask
     * the host to refresh its menu; play and cancel also clear the highlight.
     */
    ScheduleActionDialog.DEvent _schedule_action_event = new ScheduleActionDialog.DEvent()
    {

        @Override
        public void move(Schedule schedule) {
            if (_bnp_util != null)
                _bnp_util.updateSchedule(schedule);
            BookFrg.this._book_view.clearHighLine();
            if (BookFrg.this.getActivity() instanceof GuangLunWnd) {
                GuangLunWnd gw = (GuangLunWnd) BookFrg.this.getActivity();
                gw.menuRefresh();
            }
        }

        @Override
        public void create(Schedule schedule) {
            if (_bnp_util != null)
                _bnp_util.insertSchedule(schedule);
            BookFrg.this._book_view.clearHighLine();
            if (BookFrg.this.getActivity() instanceof GuangLunWnd) {
                GuangLunWnd gw = (GuangLunWnd) BookFrg.this.getActivity();
                gw.menuRefresh();
            }
        }

        @Override
        public void play(LMMap2A map2a) {
            BookFrg.this._book_view.clearHighLine();
            // The map is handed to the host with index 0.
            if (BookFrg.this.getActivity() instanceof GuangLunWnd) {
                ((GuangLunWnd) BookFrg.this.getActivity()).doAddMap2A(0, map2a);
            }
        }

        @Override
        public void go(LMMap2B map2b) {
            if (BookFrg.this.getActivity() instanceof GuangLunWnd) {
                GuangLunWnd gw = (GuangLunWnd) BookFrg.this.getActivity();
                gw.doForwardMap2B(map2b);
            }
        }

        @Override
        public void cancel() {
            BookFrg.this._book_view.clearHighLine();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title comes from _book only when one was given; the cast requires a GuangLunWnd
        // host.
        if (_book != null)
            ((GuangLunWnd) getActivity()).getSupportActionBar().setTitle(_book.name);
        // Inflated without a parent; the BookView is built in code and added to fill the
        // R.id.book_view frame.
        View vRoot = inflater.inflate(R.layout.frg_book_view, null);
        _book_scroll_view = (FrameLayout) vRoot.findViewById(R.id.book_view);
        _book_view = new BookView(getActivity(), _book, false, _bnp_util);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        _book_scroll_view.addView(_book_view, params);
        // Keeps the screen awake while this view is attached.
        vRoot.setKeepScreenOn(true);

        // A snapshot held by this instance takes priority; the system's nested bundle is read only
        // when nothing is held.
        if (savedInstanceState != null && _save_state == null)
            _save_state = savedInstanceState.getBundle(Consts.BOOKVIEW_STATE);

        // Overrides the argument position: with arguments at segment 2 page 5, if the user moves
        // to segment 3 page 1 and the view is then destroyed and recreated, _save_state holds 3/1
        // and the view reopens there.
        if (_save_state != null) {
            _segment_idx = _save_state.getInt(Consts.SAVED_SEGMENT_IDX);
            _page_idx = _save_state.getInt(Consts.SAVED_PAGE_IDX);
            _big_mode = _save_state.getBoolean(Consts.SAVED_BIG_MODE);
        }
        // Cleared so that a later recreation cannot reuse a stale snapshot.
        _save_state = null;
        return vRoot;
    }

    @Override
    public void onActivityCreated (Bundle savedState)
    {
        super.onActivityCreated(savedState);
        // Flat keys from onSaveInstanceState override once more; they hold the same values as the
        // nested bundle written at the same time.
        if (savedState != null) {
            _segment_idx = savedState.getInt(Consts.SAVED_SEGMENT_IDX);
            _page_idx = savedState.getInt(Consts.SAVED_PAGE_IDX);
            _big_mode = savedState.getBoolean(Consts.SAVED_BIG_MODE);
        }
        // Runs after onCreateView, so _book_view is set. Position and mode are restored before the
        // selection is applied.
        _book_view.setSegment(_segment_idx, _page_idx);
        _book_view.setBigMode(_big_mode);
        if (_has_selected)
        {
            _book_view.setSelected(_from_seg_idx, _from_page_idx, _from_line_idx,
                    _to_seg_idx, _to_page_idx, _to_line_idx);
        }

        // Handlers for taps and presses on the book view.
        _book_view.setItemClick(new BookView.Event() {
            @Override
            public void onPageSelected() {
                // Prefers the book the view currently shows and falls back to _book; when both are
                // null no dialog opens.
                LMBook book = BookFrg.this._book_view.getBook();
                if (book == null)
                    book = _book;

                if (book != null) {
                    int seg_idx = BookFrg.this._book_view.getSegmentIdx();
                    int page_idx = BookFrg.this._book_view.getPageIdx();
                    PageSelectDialog ps_dialog = new PageSelectDialog(BookFrg.this.getActivity(),
                            BookFrg.this._page_select_event,
                            book, seg_idx, page_idx);
                    ps_dialog.prompt();
                }
            }

            @Override
            public void onLongPressed(int seg_idx, int page_idx, int line_idx, String words) {
                // Both lists stay null unless the host is a GuangLunWnd with the matching map
                // open, and the dialog then receives null.
                ArrayList<LMMap2A> map2a_list = null;
                ArrayList<LMMap2B> map2b_list = null;

                Activity act = BookFrg.this.getActivity();
                if (act instanceof GuangLunWnd) {
                    if (((GuangLunWnd) act)._open_map_audio != null)
                        map2a_list = LMBook.findMap2As(((GuangLunWnd) act)._open_map_audio.idx,
                                seg_idx, page_idx, line_idx);
                    if (((GuangLunWnd) act)._open_map_sec_book != null)
                        map2b_list = LMBook.findMap2Bs(((GuangLunWnd) act)._open_map_sec_book.idx,
                                seg_idx, page_idx, line_idx);
                }

                Schedule schedule = new Schedule();
                schedule.setStartIdx(seg_idx, page_idx, line_idx);
                schedule.setEndIdx(seg_idx, page_idx, line_idx);

                ScheduleActionDialog sa_dlg = new ScheduleActionDialog(BookFrg.this.getActivity(),
                        BookFrg.this._schedule_action_event, false,
                        BookFrg.this._book, BookFrg.this._secbook,
                        schedule, map2a_list, map2b_list, words);
                sa_dlg.prompt();
            }

            @Override
            public void onQuickPlay(int seg_idx, int page_idx, int line_idx, int word_idx) {
                Activity act = BookFrg.this.getActivity();
                if (act instanceof GuangLunWnd) {
                    if (((GuangLunWnd) act)._open_map_audio != null) {
                        // Only the first matching map is played; a null or empty result does
                        // nothing.
                        ArrayList<LMMap2A> map2a_list = LMBook.findMap2As(((GuangLunWnd) act)._open_map_audio.idx,
                                seg_idx, page_idx, line_idx);
                        if (map2a_list != null && map2a_list.size() > 0)
                            ((GuangLunWnd) act).doAddMap2A(0, map2a_list.get(0));
                    }
                }
            }

            @Override
            public void onQuickRef(int seg_idx, int page_idx, int line_idx, int word_idx) {
                Activity act = BookFrg.this.getActivity();
                if (act instanceof GuangLunWnd) {
                    if (((GuangLunWnd) act)._open_map_sec_book != null) {
                        // Only the first matching map is forwarded; a null or empty result does
                        // nothing.
                        ArrayList<LMMap2B> map2b_list = LMBook.findMap2Bs(((GuangLunWnd) act)._open_map_sec_book.idx,
                                seg_idx, page_idx, line_idx);
                        if (map2b_list != null && map2b_list.size() > 0)
                        {
                            ((GuangLunWnd) act).doForwardMap2B(map2b_list.get(0));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        // Only calls super, which keeps the base class's unregistering from the host.
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only calls super, which keeps the base class's registering with the host.
        super.onResume();
    }

    // Keep the view state so a recreated view can restore it
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // _book_view is not cleared on destroy, so the snapshot holds the last state of the view
        // being destroyed.
        _save_state = saveState();
    }

    /**
     * Returns an empty bundle when there is no view, in which case onCreateView reads 0, 0 and
     * false, opening at segment 0, page 0 in normal mode.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        if (_book_view != null)
        {
            state.putInt(Consts.SAVED_SEGMENT_IDX, _book_view.getSegmentIdx());
            state.putInt(Consts.SAVED_PAGE_IDX, _book_view.getPageIdx());
            state.putBoolean(Consts.SAVED_BIG_MODE, _book_view.isBigMode());
        }
        return state;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written before the view exists.
        if (_book_view != null)
        {
            outState.putInt(Consts.SAVED_SEGMENT_IDX, _book_view.getSegmentIdx());
            outState.putInt(Consts.SAVED_PAGE_IDX, _book_view.getPageIdx());
            outState.putBoolean(Consts.SAVED_BIG_MODE, _book_view.isBigMode());
            // While a view is alive _save_state is null after onCreateView cleared it, so a fresh
            // snapshot is written; after onDestroyView the held snapshot is reused.
            outState.putBundle(Consts.BOOKVIEW_STATE, _save_state != null ? _save_state : saveState());
        }
    }
}
