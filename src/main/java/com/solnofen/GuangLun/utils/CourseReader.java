/*
 * Parses a comma-separated course file, from the app's assets or from a file path, into one Course
 * and a list of Schedule objects kept in public fields for the caller. The first line describes
 * the course and each later line a schedule. Both readers share parseCourse and parseSchedule and
 * report success only when a course and at least one schedule were found. Dates become local-time
 * epoch milliseconds: start dates at midnight, end dates at the last second of their day or month.
 */
package com.solnofen.GuangLun.utils;

import android.content.Context;

import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

public class CourseReader {
    /**
     * Asset path of the bundled course file read by readC001.
     */
    public static final String C001 = "courses/w001.csv"; // in asset

    /**
     * Results of the last read; schedules are appended, so reusing one reader keeps earlier
     * schedules.
     */
    public Course _course = null;
    public ArrayList<Schedule> _schedules = new ArrayList<>();

    Context _ctx;

    public CourseReader(Context ctx) {
        super();
        _ctx = ctx;
    }

    public boolean readC001() {
        try {
            InputStream is = _ctx.getAssets().open(C001);

            InputStreamReader inputreader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputreader);
            String line;
            int line_id = 0;

            try {
                while (( line = br.readLine()) != null) {
                    // A first line with fewer than five fields stops reading; later lines with the
                    // wrong field count are skipped by parseSchedule.
                    if (line_id == 0) {
                        if (!parseCourse(line))
                            break;
                    }
                    else
                        parseSchedule(line);

                    line_id++;
                }
            } finally {
                is.close();
            }
        } catch (IOException ioex){
            return false;
        }

        return (_course != null && _schedules != null && _schedules.size() > 0);
    }

    public boolean readByPath(String path) {
        try {
            // from external file
            File course_file = new File(path);

            InputStream is = null;
            try {
                is = new FileInputStream(course_file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            InputStreamReader inputreader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputreader);
            String line;
            int line_id = 0;

            try {
                while (( line = br.readLine()) != null) {
                    if (line_id == 0) {
                        if (!parseCourse(line))
                            break;
                    }
                    else
                        parseSchedule(line);

                    line_id++;
                }
            } finally {
                is.close();
            }
        } catch (IOException ioex){
            return false;
        }

        return (_course != null && _schedules != null && _schedules.size() > 0);
    }
    
    /**
     * Fields: worldwide id, two names, start and end as yyyy/M, then optional descriptions. With
     * fewer than five fields it returns false and leaves _course as it was.
     */
    public boolean parseCourse(String line) {
        boolean ret = false;

        String[] c_row = line.split(",");
        if (c_row.length >= 5) {
            _course = new Course();

            _course.setWorldwideId(Integer.parseInt(c_row[0]));
            _course.setBookIdx(2);
            _course.setNameTW(c_row[1]);
            _course.setNameCN(c_row[2]);
            _course.withDateRange(1);
            _course.setStartDate(getStartDate(c_row[3], false));
            _course.setEndDate(getEndDate(c_row[4], false));

            if (c_row.length >= 6) {
                _course.setDescriptionTW(c_row[5]);
            }
            if (c_row.length >= 7) {
                _course.setDescriptionCN(c_row[6]);
            }

            ret = true;
        }

        return ret;
    }

    public boolean parseSchedule(String line) {
        boolean ret = false;

        String[] s_row = line.split(",");
        // Only rows of exactly 13 fields are used: start and end dates as yyyy/M/d, start audio
        // file and m:s time, end audio file and m:s time, one field that is not read, then three
        // start and three end indexes.
        if (s_row.length == 13) {
            Schedule schedule = new Schedule();

            String[] start_ds = s_row[0].split("/");
            String[] end_ds = s_row[1].split("/");
            // Month and day are padded to two digits, so 2015/1/5 and 2015/1/11 give 2015/01/05 -
            // 2015/01/11.
            String name = String.format("%1$s/%2$02d/%3$02d - %4$s/%5$02d/%6$02d",
                    start_ds[0], Integer.parseInt(start_ds[1]), Integer.parseInt(start_ds[2]),
                    end_ds[0], Integer.parseInt(end_ds[1]), Integer.parseInt(end_ds[2]));

            schedule.setName(name);
            schedule.setBookIdx(2);
            schedule.isRange(1);

            schedule.withDateRange(1);
            schedule.withAudioRange(1);

            schedule.setStartDate(getStartDate(s_row[0], true));
            schedule.setEndDate(getEndDate(s_row[1], true));

            schedule.setStartAudioFile(s_row[2]);
            schedule.setStartAudioSec(getAudioSec(s_row[3]));
            schedule.setEndAudioFile(s_row[4]);
            schedule.setEndAudioSec(getAudioSec(s_row[5]));

            // one-based in the file, zero-based in the schedule
            schedule.setStartIdx(Integer.parseInt(s_row[7]) - 1,
                    Integer.parseInt(s_row[8]) - 1,
                    Integer.parseInt(s_row[9]) - 1);
            schedule.setEndIdx(Integer.parseInt(s_row[10]) - 1,
                    Integer.parseInt(s_row[11]) - 1,
                    Integer.parseInt(s_row[12]) - 1);

            _schedules.add(schedule);

            ret = true;
        }

        return ret;
    }

    /**
     * Converts m:s to seconds, so 12:34 gives 754; any other shape gives 0.
     */
    int getAudioSec(String m_s) {
        int s = 0;

        String[] as = m_s.split(":");
        if (as.length == 2) {
            int m = Integer.parseInt(as[0]);
            s = m * 60 + Integer.parseInt(as[1]);
        }

        return s;
    }

    /**
     * With a day, expects yyyy/M/d; otherwise yyyy/M and uses the 1st. A wrong field count gives
     * 0, and the result is local midnight.
     */
    long getStartDate(String date, boolean with_day) {
        long d = 0;

        int row_num = with_day ? 3 : 2;

        String[] d_row = date.split("/");
        if (d_row.length == row_num) {
            int year = Integer.parseInt(d_row[0]);
            int month = Integer.parseInt(d_row[1]);
            int day = 1;

            if (row_num == 3) day =  Integer.parseInt(d_row[2]);

            Calendar cal = Calendar.getInstance();
            cal.clear();

            cal.set(year, month - 1, day);
            d = cal.getTimeInMillis();
        }

        return d;
    }

    long getEndDate(String date, boolean with_day)
    {
        long d = 0;

        int row_num = with_day ? 3 : 2;

        String[] d_row = date.split("/");
        if (d_row.length == row_num) {
            int year = Integer.parseInt(d_row[0]);
            int month = Integer.parseInt(d_row[1]);

            if (row_num == 3) {
                int day = Integer.parseInt(d_row[2]);

                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(year, month - 1, day);
                // Midnight plus one day minus one second gives 23:59:59 of that day.
                d = cal.getTimeInMillis() + 86400000 - 1000;
            } else {
                // for one month, the next month's month
                if (month == 12) {
                    // The one-based month passed as zero-based names the next month; December
                    // becomes January of the next year, so 2015/12 gives 2016-01-01 minus one
                    // second, 2015-12-31 23:59:59.
                    year++;
                    month = 0;
                }

                Calendar cal = Calendar.getInstance();
                cal.clear();
                cal.set(year, month, 1);
                d = cal.getTimeInMillis() - 1000;
            }
        }

        return d;
    }
}
