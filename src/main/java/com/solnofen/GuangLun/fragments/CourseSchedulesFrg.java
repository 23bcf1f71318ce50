/*
 * Shows, month by month, the schedules of whichever course covers the shown month, drawing courses
 * for the id given to newInstance. onAttach loads the courses from the provider and picks the one
 * covering the current month. onViewCreated then either shows the no-schedules text or wires the
 * month arrows and calls buildScheduleData to choose the first month and fill the list. Each arrow
 * step re-picks a course from the cached list; when none matches, a CourseGetTask is started and
 * _course_evt refills the list if the user is still on that month. _cur_year, _cur_month,
 * _cur_course and the two date bounds are shared state that every path sets before updateSchedules
 * reads them.
 */
package com.solnofen.GuangLun.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elrotia.android.iconicdroid.IconicFontDrawable;
import com.elrotia.android.iconicdroid.icon.EntypoIcon;
import com.solnofen.GuangLun.GuangLunWnd;
import com.solnofen.GuangLun.GunagLunApp;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.tasks.CourseGetTask;
import com.solnofen.GuangLun.utils.BookUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CourseSchedulesFrg extends BaseMainFrg {

	TextView _course_name_txt;
	TextView _cur_month_txt;
	View _prev_month_icon;
	View _next_month_icon;
	TextView _no_schedules_txt;
	ListView _schedule_list;
	ScheduleAdapter _adapter;
	/**
	 * Id set only in newInstance and passed to findCourses to load the course list.
	 */
	int _course_wid;
	/**
	 * Shown month; _cur_month is 0-based as in Calendar, so 0 is January and 11 is December.
	 */
	int _cur_year;
	int _cur_month;
	Course _cur_course;
	/**
	 * Cache searched by findCourse; stays null when the provider was unavailable, in which case no
	 * course is ever found locally.
	 */
	ArrayList<Course> _courses;
	/**
	 * Millisecond bounds of the shown month, handed to getSchedulesWithDate.
	 */
	long _cur_start_date;
	long _cur_end_date;
	public static CourseSchedulesFrg newInstance(int id) {
		CourseSchedulesFrg course_frg = new CourseSchedulesFrg();
		course_frg._course_wid = id;
		return course_frg;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// With no provider, _courses stays null, findCourse returns null and the view only shows
		// the no-schedules text.
		BookNotesProviderUtils bnp_util = BookNotesProviderUtils.Factory.get(activity.getApplication());
		if(bnp_util!=null) {
			_courses = bnp_util.findCourses(_course_wid);
		}
		
		Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	// Calendar.MONTH is 0-based, which is the form findCourse expects.
    	_cur_course = findCourse(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH));
    	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.frg_course_schedules, null);
        
        _course_name_txt = (TextView)vRoot.findViewById(R.id.course_name_txt);
        _cur_month_txt = (TextView)vRoot.findViewById(R.id.cur_month_txt);
        _prev_month_icon= vRoot.findViewById(R.id.prev_month_icon);
        _next_month_icon= vRoot.findViewById(R.id.next_month_icon);
        _no_schedules_txt = (TextView)vRoot.findViewById(R.id.no_schedules_txt);
        _schedule_list = (ListView)vRoot.findViewById(R.id.schedule_list);
        
        _schedule_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
        		// The adapter holds a ScheduleItem per row, so the tapped position maps straight
        		// to its schedule.
        		movetoSchedule(_adapter.getItem(position).schedule);
			}
        });
        return vRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    
	    // The course picked in onAttach decides the setup: without one, the arrows get no icon or
	    // click listener and only the message shows.
	    if(_cur_course!=null) {
	    	_no_schedules_txt.setVisibility(View.INVISIBLE);
	    	
	    	IconicFontDrawable prev_month_draw = new IconicFontDrawable(this.getActivity());
	    	prev_month_draw.setIcon(EntypoIcon.CIRCLED_LEFT);
	    	prev_month_draw.setIconColor(Color.parseColor("#c69703"));
	    	// setBackground exists only from Jelly Bean on, so older devices use the deprecated
	    	// setBackgroundDrawable.
	    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    		_prev_month_icon.setBackgroundDrawable(prev_month_draw);
	    	}else {
	    		_prev_month_icon.setBackground(prev_month_draw);
	    	}
	    	IconicFontDrawable next_month_draw = new IconicFontDrawable(this.getActivity());
	    	next_month_draw.setIcon(EntypoIcon.CIRCLED_RIGHT);
	    	next_month_draw.setIconColor(Color.parseColor("#c69703"));
	    	if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    		_next_month_icon.setBackgroundDrawable(next_month_draw);
	    	}else {
	    		_next_month_icon.setBackground(next_month_draw);
	    	}
	    	_prev_month_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
	                toPrevMonth();
				}
			});
	    	_next_month_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
	                toNextMonth();
				}
			});
	    	
	    	buildScheduleData();
	    }else {
	    	_no_schedules_txt.setVisibility(View.VISIBLE);
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
	    super.onActivityCreated(savedState);
	    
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
	 * Picks the first month shown, kept inside the course's span: today's month if today lies
	 * within the course, else the month of its start when today is earlier, or of its end when
	 * later. A course ending in June viewed in August opens on June. Needs a non-null _cur_course.
	 */
	private void buildScheduleData() {
		Calendar c1 = Calendar.getInstance();
		long cur_date = c1.getTimeInMillis();
		if(cur_date<_cur_course.getStartDate()) {
			c1.clear();
			c1.setTimeInMillis(_cur_course.getStartDate());
			_cur_year = c1.get(Calendar.YEAR);
			_cur_month = c1.get(Calendar.MONTH);
			_cur_start_date = getYMStartDate(_cur_year, _cur_month);
			_cur_end_date = getYMEndDate(_cur_year, _cur_month);
		}else if(cur_date>_cur_course.getEndDate()) {
			c1.clear();
			c1.setTimeInMillis(_cur_course.getEndDate());
			_cur_year = c1.get(Calendar.YEAR);
			_cur_month = c1.get(Calendar.MONTH);
			_cur_start_date = getYMStartDate(_cur_year, _cur_month);
			_cur_end_date = getYMEndDate(_cur_year, _cur_month);
		}else {
			_cur_year = c1.get(Calendar.YEAR);
			_cur_month = c1.get(Calendar.MONTH);
			_cur_start_date = getYMStartDate(_cur_year, _cur_month);
			_cur_end_date = getYMEndDate(_cur_year, _cur_month);
		}
		
		// The label is set before the list is filled; both read _cur_year and _cur_month.
		showDate();
		updateSchedules();
	}
	
	/**
	 * Steps one month back, wrapping month 0 of year Y to month 11 of year Y-1, then re-picks the
	 * course so navigation can cross from one course into another.
	 */
	private void toPrevMonth() {
		if(_adapter!=null) {
			// Old rows are cleared up front so a month without a course shows an empty list
			// instead of the previous month's rows.
			_adapter.clear();
		}
		_cur_month--;
		if(_cur_month<0) {
			_cur_month = 11;
			_cur_year--;
		}
		showDate();
		_cur_course = findCourse(_cur_year, _cur_month);
		if(_cur_course!=null ) {
			_no_schedules_txt.setVisibility(View.INVISIBLE);
			
			// The bounds move only when a course is found; otherwise _course_evt sets them once a
			// fetch succeeds.
			_cur_start_date = getYMStartDate(_cur_year, _cur_month);
			_cur_end_date = getYMEndDate(_cur_year, _cur_month);
						
			updateSchedules();
		}else {
			_no_schedules_txt.setVisibility(View.VISIBLE);
			// No cached course covers the month, so one is requested; the result arrives through
			// _course_evt.
			getCourse(_cur_year, _cur_month);
		}
	}
	
	/**
	 * Mirror of toPrevMonth, wrapping month 11 of year Y to month 0 of year Y+1.
	 */
	private void toNextMonth() {
		if(_adapter!=null) {
			_adapter.clear();
		}
		_cur_month++;
		if(_cur_month>11) {
			_cur_month = 0;
			_cur_year++;
		}
		showDate();
		_cur_course = findCourse(_cur_year, _cur_month);
		if(_cur_course!=null ) {
			_no_schedules_txt.setVisibility(View.INVISIBLE);
			
			_cur_start_date = getYMStartDate(_cur_year, _cur_month);
			_cur_end_date = getYMEndDate(_cur_year, _cur_month);
			updateSchedules();
		}else {
			_no_schedules_txt.setVisibility(View.VISIBLE);
			getCourse(_cur_year, _cur_month);
		}
	}
	
	/**
	 * Month is shown 1-based with two digits, so _cur_month 2 gives a month part of 03 after the
	 * year and a slash.
	 */
	private void showDate() {
		String date_fmt = "%1$d/%2$02d";
		
		String range = String.format(date_fmt, _cur_year , _cur_month+1);
		_cur_month_txt.setText(range);
	}
	
	/**
	 * Refills the list for _cur_course between _cur_start_date and _cur_end_date; callers must set
	 * all three first.
	 */
	private void updateSchedules() {
		// The name follows the shown month's course. BOOK_LANG_CN selects the CN name; any other
		// value falls back to the TW name.
		_course_name_txt.setText(((GunagLunApp)getActivity().getApplication()).getBookLang()== BookUtils.BOOK_LANG_CN
				? _cur_course.getNameCN() : _cur_course.getNameTW());
		// The adapter is made once and reused; later calls only clear it.
		if(_adapter==null) {
			_adapter = new ScheduleAdapter(getActivity());
		}else {
			_adapter.clear();
		}
		BookNotesProviderUtils bnp_util = BookNotesProviderUtils.Factory.get(this.getActivity());
		ArrayList<Schedule> schedules = new ArrayList<Schedule>();
		bnp_util.getSchedulesWithDate(schedules, _cur_course.getId(), _cur_start_date, _cur_end_date, 50);
		
		if(schedules.size()>0) {
			for(int i=0;i<schedules.size();i++) {
				Schedule schedule = schedules.get(i);
				_adapter.add(new ScheduleItem(schedule));
			}
		}
		// The adapter is set again on every call, which resets the list to the new rows.
		_schedule_list.setAdapter(_adapter);
	}
	
	private void movetoSchedule(Schedule schedule) {
		// Taps are forwarded only when hosted by GuangLunWnd; any other host ignores them.
		if(getActivity() instanceof GuangLunWnd) {
			GuangLunWnd gw = (GuangLunWnd)getActivity();
			gw.menuClick2Schedule(schedule); 
		}
	}
	private long getPrevMonthEndDate() {
		int y = _cur_year;
		int m = _cur_month-1;
		if(m<0) {
			m = 11;
			y--;
		}
		return getYMEndDate(y, m);
	}
	private long getNextMonthStartDate() {
		int y = _cur_year;
		int m = _cur_month+1;
		if(m>11) {
			m = 0;
			y++;
		}
		return getYMStartDate(y, m);
	}
	/**
	 * clear() zeroes the time fields, so the result is midnight, local time, on the 1st of the
	 * month.
	 */
	private long getYMStartDate(int year , int month) {
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 1);

		return cal.getTimeInMillis();
	}
	// One second before the first day of the following month
	private long getYMEndDate(int year , int month) {

		// December (11) wraps to January of the next year, so its end is 1 January of year+1 less
		// one second.
		int m = month+1;
		if(m>11) {
			m = 0;
			year++;
		}
		
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, m, 1);

		// One second (1000 ms) before the next month starts, so a schedule on the next month's
		// first day falls outside the bounds.
		return cal.getTimeInMillis()-1000;
	}
	// Picks the course that covers the middle of the given month
	private Course findCourse(int year, int month) {
		
		Course c = null;

		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, 15);

		long date = cal.getTimeInMillis();
		
		if(_courses!=null && _courses.size()>0) {
			for(int i=0;i<_courses.size();i++) {
				Course tmp = _courses.get(i);
				if(tmp.inRange(date)) {
					c = tmp;
					break;
				}
			}
		}
		
		return c;
	}
	/**
	 * Starts a fetch only when hosted by GuangLunWnd, the app has BookUtils and the network is up;
	 * otherwise nothing happens and the no-schedules text stays. The task takes a 1-based month,
	 * hence month+1.
	 */
	private void getCourse(int year, int month) {
		Activity act = this.getActivity();
		if (act instanceof GuangLunWnd) {
			BookUtils bkutils = ((GunagLunApp) act.getApplication()).getBookUtils();
			if (bkutils != null && ((GuangLunWnd)act).haveNetworkConnection()) {
				CourseGetTask cgt = new CourseGetTask(act, bkutils, _course_evt, year, month+1);
				cgt.execute();
			}
		}
	}
	/**
	 * On a usable result, reloads the whole course list from the provider and re-picks the course;
	 * if still none covers the month, the no-schedules text stays.
	 */
	CourseGetTask.Event _course_evt = new CourseGetTask.Event() {
		@Override
		public void onFinished(boolean ok, int year, int month, int length) {
			// Task months are 1-based (getCourse passes month+1), so month-1 maps back to the
			// 0-based Calendar month; results for a month the user has since navigated away from,
			// or that arrive once the screen has left its activity, are dropped.
			if(ok && getActivity() != null && _cur_year==year && _cur_month == month-1) {
				BookNotesProviderUtils bnp_util = BookNotesProviderUtils.Factory.get(CourseSchedulesFrg.this.getActivity().getApplication());
				if(bnp_util!=null) {
					_courses = bnp_util.findCourses(_course_wid);
				}
				_cur_course = CourseSchedulesFrg.this.findCourse(_cur_year, _cur_month);
				if(_cur_course!=null ) {
					_no_schedules_txt.setVisibility(View.INVISIBLE);
					
					_cur_start_date = getYMStartDate(_cur_year, _cur_month);
					_cur_end_date = getYMEndDate(_cur_year, _cur_month);
					updateSchedules();
				}
			}
		}
	};
	/**
	 * Binds rows: name, read count, a calendar icon and a marker for schedules running now.
	 */
	public class ScheduleAdapter extends ArrayAdapter<ScheduleItem> {
		public ScheduleAdapter(Context context) {
			super(context, 0);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets each view's state explicitly to avoid
			// showing a previous row's icon or count.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row_course_schedule, null);
			}
			Schedule sch = getItem(position).schedule;
			
			TextView name_txt = (TextView)convertView.findViewById(R.id.schedule_name_txt);
			TextView read_num_txt = (TextView)convertView.findViewById(R.id.read_num_txt);
			View course_icon = convertView.findViewById(R.id.course_icon);
			View today_icon = convertView.findViewById(R.id.today_icon);
			name_txt.setText(sch.getName());
			
			int read_num = sch.getReadNum();

			long today = Calendar.getInstance().getTimeInMillis();

			IconicFontDrawable iconicFontDrawable = new IconicFontDrawable(getActivity());
	        iconicFontDrawable.setIcon(EntypoIcon.CALENDAR);
	        iconicFontDrawable.setIconColor(Color.GRAY);
	        // The grey calendar icon turns red only for an unread schedule, read count 0, whose
	        // end has passed.
	        if(read_num==0 && today > sch.getEndDate()) {
	        	iconicFontDrawable.setIconColor(Color.RED);
	        }
			if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
				course_icon.setBackgroundDrawable(iconicFontDrawable);
			}else {
				course_icon.setBackground(iconicFontDrawable);
			}
			// The marker shows while now lies in the schedule's start to end span, both ends
			// inclusive.
			if(sch.getStartDate()<=today && sch.getEndDate()>=today) {
		        IconicFontDrawable todayDrawable = new IconicFontDrawable(getActivity());
				todayDrawable.setIcon(EntypoIcon.BACK_IN_TIME);
				todayDrawable.setIconColor(Color.MAGENTA);
				if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
					today_icon.setBackgroundDrawable(todayDrawable);
				}else {
					today_icon.setBackground(todayDrawable);
				}
				today_icon.setVisibility(View.VISIBLE);
			}else {
				today_icon.setVisibility(View.INVISIBLE);
			}
			// The count shows only when positive; 0 hides it.
			if(read_num>0) {
				read_num_txt.setVisibility(View.VISIBLE);
				read_num_txt.setText(String.valueOf(read_num));
			}else {
				read_num_txt.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}
	/**
	 * Wraps one Schedule as the adapter's item type.
	 */
	private class ScheduleItem {
		public Schedule schedule;
		
		public ScheduleItem(Schedule sch) {
			schedule = sch;
		}
	}
}
