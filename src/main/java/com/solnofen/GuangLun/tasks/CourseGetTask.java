/*
 * Makes sure the course for a requested month is in the book-notes provider, and fetches it from
 * the server when it is not. The constructor fixes the target month, or the current month in
 * follow mode. doInBackground checks the provider, then asks the server for its overall range and,
 * month by month, downloads a schedule file, parses it with CourseReader and inserts the course
 * and its schedules. onPostExecute runs on the UI thread and reports the result, the target month
 * and the count of month responses to a weakly held listener.
 */
package com.solnofen.GuangLun.tasks;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.solnofen.GuangLun.connects.ApiBase;
import com.solnofen.GuangLun.connects.ApiQuanGuang;
import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.data.Course;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.utils.CourseReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseGetTask extends AsyncTask <Void, Void, Boolean> {
    /**
     * Chunk size in bytes for copying the downloaded schedule file to disk.
     */
    private static final int READ_SIZE = 2048;
    /**
     * Listener called on the UI thread when the task ends; ok is true if the course was already
     * stored or at least one month was parsed and inserted.
     */
    public interface Event {
        public void onFinished(boolean ok, int get_year, int get_month, int len);
    }

    Context _ctx;
    BookUtils _bkutils;

    /**
     * Held weakly so a pending task does not keep the listener alive; it may already be gone when
     * the task ends.
     */
    WeakReference<Event> _evt_ref;

    int _year, _month;
    /**
     * Counts months whose per-month server request succeeded, whether or not the file was then
     * stored.
     */
    int _length;
    /**
     * True when year and month were both 0: fetch from the current month onward to the end of the
     * server's range.
     */
    boolean _to_last = false;

    public CourseGetTask(Context ctx, BookUtils bkutils, Event evt, int year, int month) {
        super();
        _ctx = ctx;
        _bkutils = bkutils;

        _evt_ref = new WeakReference<>(evt);

        _year = year;
        _month = month;

        // Year 0 and month 0 together mean the current month; any other pair is used as given,
        // with a one-based month.
        if (_year == 0 && _month == 0) {
            // to the last (currently)
            _to_last = true;

            long ct = System.currentTimeMillis();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ct);

            _year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so April (3) is stored as 4.
            _month = cal.get(Calendar.MONTH) + 1;
        }
    }

    ///////////////////////////////////////
    // AsyncTask<Void, Void, Boolean>
    @Override
    protected Boolean doInBackground(Void... params) {
        //////////////////////////////////////////////////////////////////////////////////
        boolean get_ok = false;
        boolean to_get = true;

        // calculate get_date: the date to get
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // The 10th of the month at local midnight is the probe date inside that month; for 2015/4
        // it is 2015-04-10 00:00.
        cal.set(_year, _month - 1, 10);

        long get_date = cal.getTimeInMillis();

        // if already in the provider, it is ok.
        final BookNotesProviderUtils bnprovider = BookNotesProviderUtils.Factory.get(_ctx);

        // A stored course counts only if its date span covers the probe date; then no network
        // request is made.
        Course course = bnprovider.findCourse(BookUtils.COURSE_W001, get_date);
        if (course != null) {
            long start_date = course.getStartDate();
            long end_date = course.getEndDate();

            if (start_date <= get_date && get_date <= end_date) {
                to_get = false;
                get_ok = true;
            }
        }

        if (to_get) {
            // to get data from the server

            ApiQuanGuang api = new ApiQuanGuang(_ctx);
            // Fetches the overall range the server offers; a failed request leaves get_ok false.
            ApiBase.RetVal ret = api.getQuanGuangAll();

            if (ret.isOK()) {
                try {
                    JSONObject json = new JSONObject(ret.ret_str);

                    String qgsd = null, qged = null;
                    long qgsd_date = 0, qged_date = 0;

                    if (!json.isNull("quanguang_start")) {
                        qgsd = json.getString("quanguang_start");
                    }
                    if (!json.isNull("quanguang_end")) {
                        qged = json.getString("quanguang_end");
                    }

                    // Both values are yyyyMM strings. If either is missing, both bounds stay 0, so
                    // the range test below fails for any real date and nothing is fetched.
                    if (qgsd != null && qged != null) {
                        // 201501
                        String qgyear = qgsd.substring(0, 4);
                        String qgmonth = qgsd.substring(4);

                        int qgsd_year = Integer.parseInt(qgyear);
                        int qgsd_month = Integer.parseInt(qgmonth);

                        // for 2, February
                        cal.clear();
                        cal.set(qgsd_year, qgsd_month - 1, 1);
                        qgsd_date = cal.getTimeInMillis();

                        // 201506
                        qgyear = qged.substring(0, 4);
                        qgmonth = qged.substring(4);

                        int qged_year = Integer.parseInt(qgyear);
                        int qged_month = Integer.parseInt(qgmonth);

                        // to 1, February (of next month)
                        cal.clear();
                        // The one-based end month passed as a zero-based month names the following
                        // month, and the lenient Calendar rolls 12 into January of the next year.
                        // Subtracting one second gives the last second of the end month: 201506
                        // gives 2015-06-30 23:59:59.
                        cal.set(qged_year, qged_month, 1);
                        qged_date = cal.getTimeInMillis();
                        qged_date = qged_date - 1000;
                    }

                    // A single month must lie inside the server range; in follow mode only the end
                    // bound is checked, and a date before the range is moved up to its first
                    // month.
                    if ((!_to_last && qgsd_date <= get_date && get_date <= qged_date) ||
                            (_to_last && get_date <= qged_date)) {
                        if (get_date < qgsd_date) {
                            // if get_date < qgsd_date, begin at qgsd_date
                            get_date = qgsd_date;
                        }

                        cal.clear();
                        cal.setTimeInMillis(get_date);
                        int qy = cal.get(Calendar.YEAR);
                        int qm = cal.get(Calendar.MONTH) + 1;

                        String course_url = null;
                        // Runs once for a single month; in follow mode it steps one month per pass
                        // until the date passes the range end. From 2015/4 with end 201506 it
                        // fetches 4, 5 and 6 and stops at 2015/7.
                        while (true) {
                            ret = api.getQuanGuangByDate(qy, qm);
                            if (ret.isOK()) {
                                _length++;
                                json = new JSONObject(ret.ret_str);
                                if (!json.isNull("quanguang_schedule_path")) {
                                    course_url = json.getString("quanguang_schedule_path");

                                    try {
                                        // The returned path carries no scheme of its own, so https
                                        // is prefixed.
                                        URL url = new URL("https://" + course_url);

                                        InputStream input = url.openStream();
                                        try {
                                            File course_file = new File(_bkutils.getCoursePath(BookUtils.COURSE_W001, qy, qm));
                                            // An existing file for this month is removed before
                                            // the new download is written.
                                            if (course_file.isFile()) // for update, delete original
                                                course_file.delete();

                                            OutputStream output = new FileOutputStream(_bkutils.getCoursePath(BookUtils.COURSE_W001, qy, qm));
                                            try {
                                                byte[] buffer = new byte[READ_SIZE];
                                                int read_len;
                                                // read returns -1 at end of stream, which ends the
                                                // copy.
                                                while ((read_len = input.read(buffer, 0, buffer.length)) >= 0) {
                                                    output.write(buffer, 0, read_len);
                                                }
                                                output.flush();
                                            } finally {
                                                output.close();
                                            }
                                        } finally {
                                            input.close();
                                        }

                                        /////////////////////////////////////////////
                                        // gen course and schedules
                                        CourseReader cr = new CourseReader(_ctx);
                                        // Only a file that yields a course and at least one
                                        // schedule is inserted; each schedule gets the new course
                                        // row's id, parsed from the returned URI.
                                        if (cr.readByPath(_bkutils.getCoursePath(BookUtils.COURSE_W001, qy, qm))) {
                                            // add course and its schedules
                                            Uri course_uri = bnprovider.insertCourse(cr._course);
                                            long course_id = ContentUris.parseId(course_uri);

                                            for (int i = 0; i < cr._schedules.size(); i++) {
                                                Schedule s = cr._schedules.get(i);
                                                s.setCourseId(course_id);

                                                bnprovider.insertSchedule(s);
                                            }
                                            get_ok = true;
                                        }
                                    } catch (MalformedURLException e) {
                                        // A bad URL or I/O error only skips this month; the loop
                                        // goes on.
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            ////////////////////////////////////////////////////
                            if (_to_last) {
                                // Month 12 rolls over to 1 of the next year; the new probe date is
                                // the 1st of that month.
                                qm += 1;
                                if (qm > 12) {
                                    qm = 1;
                                    qy += 1;
                                }

                                cal.set(qy, qm - 1, 1);
                                get_date = cal.getTimeInMillis();
                            }

                            // Outside follow mode this always breaks after one pass.
                            if (!(_to_last && qgsd_date <= get_date && get_date <= qged_date))
                                break;
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error abandons all remaining months, but months already inserted stay
                    // and get_ok keeps its value.
                    e.printStackTrace();
                }
            }
        }

        //////////////////////////////////////////////////
        return get_ok;
    }

    @Override
    protected void onPostExecute(Boolean retOk) {
        super.onPostExecute(retOk);

        Event evt = null;
        if (_evt_ref != null)
            evt = _evt_ref.get();

        if (evt != null) {
            // Reports the target month (the current one in follow mode), not the last month
            // fetched; a listener that was collected gets no call.
            evt.onFinished(retOk, _year, _month, _length);
        }
    }
}
