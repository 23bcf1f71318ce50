/*
 * Lists the schedules of the personal course as rows of a slide-expandable list, where each row's
 * buttons move to, rename or delete that schedule. buildScheduleData reloads the rows from the
 * notes provider, and it runs again after each delete and each rename so the list matches what is
 * stored. The views found in onCreateView must exist before onActivityCreated fills them and sets
 * the listener.
 */
package com.solnofen.GuangLun.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solnofen.GuangLun.GuangLunWnd;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.BookNotesProviderUtilsImpl;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.widget.ScheduleRenameDialog;
import com.tjerkw.slideexpandable.library.ActionSlideExpandableListView;

import java.util.ArrayList;

public class SchedulesMgrFrg extends BaseMainFrg {
	TextView _course_name_txt;
	ActionSlideExpandableListView _schedule_list;
	/**
	 * Built on the first buildScheduleData call and reused afterwards.
	 */
	ScheduleAdapter _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vRoot = inflater.inflate(R.layout.frg_schedules_mgr, null);
		_course_name_txt = (TextView)vRoot.findViewById(R.id.course_name_txt);
		_schedule_list = (ActionSlideExpandableListView)vRoot.findViewById(R.id.schedule_list);

		return vRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		_course_name_txt.setText(R.string.bookmark);
		buildScheduleData();
		
		_schedule_list.setItemActionListener(new ActionSlideExpandableListView.OnActionClickListener() {
			@Override
			public void onClick(View listView, View buttonview, int position) {
				// Any registered button other than move and rename deletes; of the three ids
				// registered below, that leaves only the delete button.
				if (buttonview.getId() == R.id.moveto_btn)
					movetoSchedule(_adapter.getItem(position).schedule);
				else if (buttonview.getId() == R.id.rename_btn)
					renameSchedule(_adapter.getItem(position).schedule);
				else
					removeSchedule(_adapter.getItem(position).schedule);
			} 
				
		}, R.id.moveto_btn, R.id.rename_btn, R.id.delete_btn);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Creating the adapter once and clearing it on later calls keeps rows from being duplicated
	 * when the list is rebuilt.
	 */
	private void buildScheduleData() {
		if (_adapter == null)
			_adapter = new ScheduleAdapter(getActivity());
		else
			_adapter.clear();
		
		BookNotesProviderUtils bnp_util = BookNotesProviderUtils.Factory.get(getActivity());
		
		ArrayList<Schedule> schedules = new ArrayList<Schedule>();
		// Fills the passed list in place; the last argument is passed as it stands.
		bnp_util.getSchedules(schedules, BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID, 6);
		
		// An empty result leaves the adapter empty, so the list shows no rows.
		if (schedules.size()>0) {
			for (int i=0; i<schedules.size(); i++) {
				Schedule schedule = schedules.get(i);
				_adapter.add(new ScheduleItem(schedule));
			}
		}
		
		_schedule_list.setAdapter(_adapter);
	}
	
	public class ScheduleAdapter extends ArrayAdapter<ScheduleItem> {
		public ScheduleAdapter(Context context) {
			// Resource id 0 is enough because getView inflates its own row layout.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only the toggle button text is set per row.
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_schedule_action, null);
			
			Button schedule_btn = (Button)convertView.findViewById(R.id.expandable_toggle_button);
			schedule_btn.setText(getItem(position).schedule.getName());
			return convertView;
		}
	}

	private class ScheduleItem {
		public Schedule schedule;
				
		public ScheduleItem(Schedule sch) {
			schedule = sch;
		}
	}
	
	/**
	 * Deletes at once by id, with no confirmation, then reloads the list.
	 */
	private void removeSchedule(Schedule schedule) {
		BookNotesProviderUtilsImpl bnp_util = new BookNotesProviderUtilsImpl(this.getActivity());
		bnp_util.deleteSchedule(schedule.getId());
		
		buildScheduleData();
	}
	
	/**
	 * The rename itself is saved later in _schedule_rename_event, when the dialog returns.
	 */
	private void renameSchedule(Schedule schedule) {
		ScheduleRenameDialog sr_dlg = new ScheduleRenameDialog(this.getActivity(), _schedule_rename_event, schedule);
		sr_dlg.prompt();
	}
	
	/**
	 * Navigation is left to the host activity; nothing happens if it is not a GuangLunWnd.
	 */
	private void movetoSchedule(Schedule schedule) {
		if (getActivity() instanceof GuangLunWnd) {
			GuangLunWnd gw = ((GuangLunWnd)getActivity());
			gw.menuClick2Schedule(schedule);
		}
	}

	/**
	 * Saves the changed schedule, then rebuilds the rows so the new name shows.
	 */
	ScheduleRenameDialog.DEvent _schedule_rename_event = new ScheduleRenameDialog.DEvent() {
		@Override
		public void ok(Schedule schedule) {
			BookNotesProviderUtilsImpl bnp_util = new BookNotesProviderUtilsImpl(SchedulesMgrFrg.this.getActivity());
			if (bnp_util != null) {
				bnp_util.updateSchedule(schedule);
			} 			
			buildScheduleData();
		}
	};
}
