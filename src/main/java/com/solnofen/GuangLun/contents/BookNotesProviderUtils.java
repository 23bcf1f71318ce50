/*
 * Declares the operations the app uses to read and write courses and schedules, plus a Factory
 * that hands out an implementation for a Context. Factory.get delegates to the current static
 * instance, which builds BookNotesProviderUtilsImpl unless overrideInstance has replaced it with a
 * subclass overriding newForContext.
 */
package com.solnofen.GuangLun.contents;

import android.content.Context;
import android.net.Uri;

import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;

import java.util.ArrayList;

/**
 * AUTHORITY must equal the authority BookNotesProvider registers its URIs under, which the
 * provider reads from here.
 */
public interface BookNotesProviderUtils {

  /**
   * Provider authority for reading track provider.
   */
  public static final String AUTHORITY = "com.solnofen.GuangLun";

  /*************************************************/
  //
  // 		Courses methods 
  //
  /*************************************************/
  public Course findCourse(int course_wid, long course_date);
  public ArrayList<Course> findCourses(int course_wid);
  public Course getCourse(long id);
  
  // get the courses from DB 
  // return: # courses
  public long getCourses(ArrayList<Course> courses, int max_num);
  
  public Uri insertCourse(Course course);
  public boolean updateCourse(Course course);
  public void deleteCourse(long id);
  
  /*************************************************/
  //
  // 		schedules methods 
  //
  /*************************************************/
  public Schedule findSchedule(long start_idx);
  public Schedule getSchedule(long id);
  public Uri insertSchedule(Schedule schedule);
  public boolean updateSchedule(Schedule schedule);
  public void deleteSchedule(long id);

  // get the schedules from DB 
  // return: # schedules
  public long getSchedules(ArrayList<Schedule> schedules, long course_id, int max_num);
  
  // get schedules with timestamp included
	public long getSchedulesWithDate( ArrayList<Schedule> schedules, long course_id, long start_date, long end_date, int max_num );

  /**
   * Equals the default of schedules.course_id in the provider's schema, so schedules stored
   * without a course fall under this id.
   */
  public static final long MY_SCHEDULES_COURSE_ID = 0;
  
  public class Factory {
	  private static Factory instance = new Factory();

	  public static BookNotesProviderUtils get(Context context) {
	      return instance.newForContext(context);
	  }

	  public static Factory getInstance() {
		  return instance;
	  }

	  /**
	   * Replaces the instance for every later get call; overriding newForContext in the
	   * replacement is how a different implementation is supplied.
	   */
	  public static void overrideInstance(Factory f) {
	    instance = f;
	  }

	  protected BookNotesProviderUtils newForContext(Context context) {
	    return new BookNotesProviderUtilsImpl(context);
	  }
  }
}
