/*
 * Builds the drawer as three parallel lists filled together by add: the adapter's labels,
 * _target_kinds and _targets. One position therefore names the same row in each list. refresh
 * clears and refills them with the activity's open books, up to RECENT_SCHEDULES_NUM recent
 * bookmarks read from the provider, the course row and the action rows. setUp has to run after
 * onCreateView, because refresh uses the adapter created there; after that the list is rebuilt
 * whenever the drawer opens. A click goes to selectItem, which closes the drawer, passes the row's
 * target to one of the activity's menuClick2 methods by its kind, and then reports the position to
 * the callbacks.
 */
package com.solnofen.GuangLun;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.utils.Consts;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMSegment;

import java.util.ArrayList;

/**
 * The drawer of GuangLunWnd: the segments of the main and the second book, the recent bookmarks,
 * the course W001 and the actions menuClick2Action handles. A pick closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Receives the clicked row's position after selectItem has already passed the click on to
		 * the activity.
		 */
		void onNavigationDrawerItemSelected(int position);
	}

	/** Number of recent bookmarks listed. */
	private static final int RECENT_SCHEDULES_NUM = 5;

	/**
	 * Set in onAttach by casting the activity, so an activity that does not implement the
	 * interface throws ClassCastException there; it is cleared in onDetach, which is why
	 * selectItem checks it for null.
	 */
	private NavigationDrawerCallbacks _callbacks;
	/**
	 * _drawer_layout and _container_view stay null until setUp; isDrawerOpen and selectItem check
	 * _drawer_layout before using either.
	 */
	private DrawerLayout _drawer_layout;
	private View _container_view;
	private ListView _list_view;
	/**
	 * Created in onCreateView; refresh and add call it directly, so neither may run before the
	 * view exists.
	 */
	private ArrayAdapter<String> _adapter;
	/** What each row opens: an LMSegment, a Schedule, a course wid or an action code. */
	private final ArrayList<Object> _targets = new ArrayList<Object>();
	/**
	 * One of the KIND_ constants per row, kept index for index with _targets and the adapter's
	 * labels.
	 */
	private final ArrayList<Integer> _target_kinds = new ArrayList<Integer>();

	/**
	 * KIND_HEADER rows are disabled by the adapter's isEnabled; the two segment kinds tell
	 * selectItem which open book a segment belongs to.
	 */
	private static final int KIND_HEADER = 0;
	private static final int KIND_MAIN_SEGMENT = 1;
	private static final int KIND_SEC_SEGMENT = 2;
	private static final int KIND_SCHEDULE = 3;
	private static final int KIND_COURSE = 4;
	private static final int KIND_ACTION = 5;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_callbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		_callbacks = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_list_view = new ListView(getActivity());
		_list_view.setBackgroundColor(getResources().getColor(R.color.white));
		_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1) {
			@Override
			public boolean isEnabled(int position) {
				// The ListView delivers no clicks to disabled rows, so headers never reach
				// selectItem; this reads _target_kinds, so a kind must exist for every label in
				// the adapter.
				return _target_kinds.get(position) != KIND_HEADER;
			}
		};
		_list_view.setAdapter(_adapter);
		_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return _list_view;
	}

	/**
	 * Called by the activity once its books are open.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The view that holds this fragment; closeDrawer and isDrawerOpen take it to know which
		// drawer to act on.
		_container_view = getActivity().findViewById(fragmentId);
		_drawer_layout = drawerLayout;
		// Bookmarks change on other screens too: the list is read again whenever it opens.
		_drawer_layout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				refresh();
			}
		});
		// The first build; later ones come from onDrawerOpened.
		refresh();
	}

	public boolean isDrawerOpen() {
		return _drawer_layout != null && _drawer_layout.isDrawerOpen(_container_view);
	}

	/**
	 * Rebuilds the entries; the recent bookmarks are read again from the provider.
	 */
	public void refresh() {
		// The cast ties this fragment to GuangLunWnd, whose _open_book and _open_sec_book fields
		// are read here.
		GuangLunWnd wnd = (GuangLunWnd) getActivity();
		// All three lists are cleared together so positions stay aligned after the rebuild.
		_adapter.clear();
		_targets.clear();
		_target_kinds.clear();

		// A null book adds nothing, not even its header, so with no second book open the second
		// book's header and rows are simply absent.
		addBook(wnd._open_book, KIND_MAIN_SEGMENT);
		addBook(wnd._open_sec_book, KIND_SEC_SEGMENT);

		ArrayList<Schedule> schedules = new ArrayList<Schedule>();
		// Fills the list with at most RECENT_SCHEDULES_NUM (5) bookmarks of the personal course,
		// shown in the order they come back.
		BookNotesProviderUtils.Factory.get(wnd).getSchedules(schedules,
				BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID, RECENT_SCHEDULES_NUM);
		// The recent header is added only when at least one bookmark came back.
		if (schedules.size() > 0) {
			add(getString(R.string.drawer_recent), KIND_HEADER, null);
			for (Schedule schedule : schedules) {
				add(schedule.getName(), KIND_SCHEDULE, schedule);
			}
		}

		// selectItem casts this target to Integer and passes it to menuClick2Course.
		add(getString(R.string.drawer_course), KIND_COURSE, BookUtils.COURSE_W001);
		// Each action row carries a Consts action code that selectItem hands to menuClick2Action;
		// rows appear in the order added here.
		add(getString(R.string.sound_play), KIND_ACTION, Consts.ACTION_AUDIO_PLAY);
		add(getString(R.string.bookmark), KIND_ACTION, Consts.ACTION_SCHEDULE_MANAGE);
		add(getString(R.string.settings), KIND_ACTION, Consts.ACTION_SETTING);
		add(getString(R.string.help), KIND_ACTION, Consts.ACTION_USAGE);
		add(getString(R.string.about), KIND_ACTION, Consts.ACTION_ABOUT);
	}

	/**
	 * Adds the book's name as a disabled header, then one row per non-null segment from 0 to
	 * seg_num - 1, tagged with kind; a null segment is skipped and leaves no gap in the list.
	 */
	private void addBook(LMBook book, int kind) {
		if (book == null) {
			return;
		}
		add(book.name, KIND_HEADER, null);
		for (int i = 0; i < book.seg_num; i++) {
			LMSegment segment = book.getSegment(i);
			if (segment != null) {
				add(segment.getName(), kind, segment);
			}
		}
	}

	/**
	 * The only place rows are added: adapter, kinds and targets grow in one step, which keeps a
	 * position valid in all three.
	 */
	private void add(String label, int kind, Object target) {
		_adapter.add(label);
		_target_kinds.add(kind);
		_targets.add(target);
	}

	/**
	 * The drawer closes before the dispatch; each case casts the target back to the type refresh
	 * stored for that kind, and a header kind matches no case.
	 */
	private void selectItem(int position) {
		GuangLunWnd wnd = (GuangLunWnd) getActivity();
		if (_drawer_layout != null) {
			_drawer_layout.closeDrawer(_container_view);
		}
		Object target = _targets.get(position);
		switch (_target_kinds.get(position)) {
		// The book is chosen by kind and read from the activity at click time: the main book for
		// KIND_MAIN_SEGMENT, the second for KIND_SEC_SEGMENT.
		case KIND_MAIN_SEGMENT:
			wnd.menuClick2Segment(wnd._open_book, (LMSegment) target);
			break;
		case KIND_SEC_SEGMENT:
			wnd.menuClick2Segment(wnd._open_sec_book, (LMSegment) target);
			break;
		case KIND_SCHEDULE:
			wnd.menuClick2Schedule((Schedule) target);
			break;
		case KIND_COURSE:
			wnd.menuClick2Course((Integer) target);
			break;
		case KIND_ACTION:
			wnd.menuClick2Action((Integer) target);
			break;
		}
		// Runs last, after the activity has acted, and is skipped once the fragment is detached.
		if (_callbacks != null) {
			_callbacks.onNavigationDrawerItemSelected(position);
		}
	}
}
