/*
 * Builds and shows an AlertDialog of actions for one text position and reports the user's choice
 * through the DEvent callbacks. The constructor only stores its inputs and reads two resource
 * strings. prompt() inflates the layout and adds a play button for each LMMap2A entry and a go
 * button for each LMMap2B entry. When a Schedule is given, it also adds a move button for each
 * stored schedule and a name field for creating one. Sections with nothing to show are hidden. The
 * click handlers call the matching callback and close the dialog through the ad field, which
 * prompt() assigns last.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.BookNotesProviderUtils;
import com.solnofen.GuangLun.contents.BookNotesProviderUtilsImpl;
import com.solnofen.GuangLun.contents.data.Schedule;
import com.solnofen.lamrimLib.LMBook;
import com.solnofen.lamrimLib.LMMap2A;
import com.solnofen.lamrimLib.LMMap2B;
import com.solnofen.lamrimLib.LMSegment;

import java.util.ArrayList;

public class ScheduleActionDialog {
    /**
     * Receives the user's choice: play and go get the tapped map entry, move gets a stored
     * schedule, create gets the dialog's own schedule, and cancel comes from the cancel button.
     */
    public interface DEvent{
        public void play(LMMap2A ma);
        public void go(LMMap2B mb);
        public void move(Schedule schedule);
        public void cancel();
        public void create(Schedule schedule);
    }
    LinearLayout    _audio_play_layout;
    LinearLayout    _audio_play_list;
    LinearLayout    _book_go_layout;
    LinearLayout    _book_go_list;
    Button          _cancel_btn;
    TextView        _book_go_txt;
    LinearLayout    _schedule_list_layout;
    LinearLayout    _schedule_list;
    LinearLayout    _create_schedule_layout;
    EditText        _schedule_name_edit;
    Button          _ok_btn;
    /**
     * Decides which side of each LMMap2B entry getMap2BForward shows, and which label heads the go
     * list.
     */
    boolean         _sec_mode = false;
    LMBook          _book;
    LMBook          _go_book;
    Schedule        _schedule;
    /**
     * Filled from the provider inside prompt() when a schedule is given; button ids index into
     * this list.
     */
    ArrayList<Schedule> _schedules = new ArrayList<Schedule>();
    ArrayList<LMMap2A>    _map2a_list = null;
    ArrayList<LMMap2B>    _map2b_list = null;
    String          _words;
    String          _sound_str;
    String          pl_format;
    private Context _cxt;
    private DEvent  _event;
    private AlertDialog ad;
    /**
     * Either map list may be null or empty, which hides its section. A null schedule hides both
     * the move and the create sections.
     */
    public ScheduleActionDialog(Context cxt, DEvent event, boolean sec_mode, LMBook book,LMBook go_book, Schedule schedule, ArrayList<LMMap2A> map2a_list, ArrayList<LMMap2B> map2b_list, String words){
        _cxt = cxt;
        _event = event;
        _sec_mode = sec_mode;
        _book = book;
        _go_book = go_book;
        _schedule = schedule;
        _map2a_list = map2a_list;
        _map2b_list = map2b_list;
        _words = words;
        _sound_str = _cxt.getResources().getString(R.string.play);
        pl_format = _cxt.getResources().getString(R.string.page_line_format);
    }

    public void prompt()
    {
        LayoutInflater inflater = LayoutInflater.from(_cxt);
        final View view = inflater.inflate(R.layout.dlg_schedule_action, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(_cxt);
        builder.setView(view);

        // Page and line indices are zero-based, so indices 4 and 0 are shown as 5 and 1.
        if (_schedule != null)
            builder.setTitle(_cxt.getString(R.string.select_page_line_no, _schedule.getStartPageIdx()+1, _schedule.getStartLineIdx()+1));
        else
            builder.setTitle(_cxt.getString(R.string.move_to));

        _audio_play_layout = (LinearLayout) view.findViewById(R.id.audio_play_layout);
        _audio_play_list = (LinearLayout) view.findViewById(R.id.audio_play_list);

        _book_go_layout = (LinearLayout) view.findViewById(R.id.book_go_layout);
        _book_go_list = (LinearLayout) view.findViewById(R.id.book_go_list);
        _book_go_txt = (TextView) view.findViewById(R.id.book_go_txt);

        _schedule_list_layout = (LinearLayout) view.findViewById(R.id.move_schedule_layout);
        _schedule_list = (LinearLayout) view.findViewById(R.id.schedule_list);

        _cancel_btn = (Button) view.findViewById(R.id.cancel_btn);

        _create_schedule_layout = (LinearLayout) view.findViewById(R.id.create_schedule_layout);
        _schedule_name_edit = (EditText) view.findViewById(R.id.schedule_name_edit);
        _ok_btn = (Button) view.findViewById(R.id.ok_btn);

        // **************************** init audio play
        if (_map2a_list != null && _map2a_list.size() > 0){
            // Each button keeps its entry as its tag, so the click handler reads the entry from
            // the view rather than from the loop variable.
            for(int i = 0; i < _map2a_list.size(); i++){
                LMMap2A ma = _map2a_list.get(i);

                Button s_btn = new Button(_cxt);
                s_btn.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The button text is the play label followed by the entry's string in parentheses.
                s_btn.setText(_sound_str + "(" + ma.getAString() + ")");
                s_btn.setId(i);
                s_btn.setTag(ma);
                s_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
                _audio_play_list.addView(s_btn);
                s_btn.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if (_event != null){
                            LMMap2A ma = (LMMap2A) v.getTag();
                            _event.play(ma);
                            ad.dismiss();
                        }
                    }
                });
            }
        } else {
            _audio_play_layout.setVisibility(View.GONE);
        }

        // **************************** init book go;
        if (_map2b_list != null && _map2b_list.size() > 0){
            // Sets the heading of the go list from the mode; getMap2BForward chooses the matching
            // side of each entry.
            if (_sec_mode){
                _book_go_txt.setText(R.string.book_position);
            }
            else {
                _book_go_txt.setText(R.string.sec_book_position);
            }
            for(int i = 0; i < _map2b_list.size(); i++){
                LMMap2B mb = _map2b_list.get(i);

                Button s_btn = new Button(_cxt);
                s_btn.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The text names the target segment and its page and line, formatted as one-based
                // numbers.
                s_btn.setText(getMap2BForward(mb));
                s_btn.setId(i);
                s_btn.setTag(mb);
                s_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
                _book_go_list.addView(s_btn);
                s_btn.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        if (_event != null){
                            LMMap2B mb = (LMMap2B) v.getTag();
                            _event.go(mb);
                            ad.dismiss();
                        }
                    }
                });
            }
        } else {
            _book_go_layout.setVisibility(View.GONE);
        }
        if (_schedule != null) {

            // The suggested name also serves as the fallback when the field is left blank on OK.
            _schedule_name_edit.setHint(schedule2Name());
            BookNotesProviderUtilsImpl bnp_util = new BookNotesProviderUtilsImpl(_cxt);
            // Appends stored schedules to _schedules. The move handler below relies on each
            // button's id equalling its index in this list.
            bnp_util.getSchedules(_schedules, BookNotesProviderUtils.MY_SCHEDULES_COURSE_ID, 10);

            _schedule_list_layout.setVisibility(View.VISIBLE);

            _create_schedule_layout.setVisibility(View.VISIBLE);
            // **************************** init schedule list
            if (_schedules.size() > 0) {
                for (int i = 0; i < _schedules.size(); i++) {
                    final Schedule schedule = _schedules.get(i);

                    Button s_btn = new Button(_cxt);
                    s_btn.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    ));
                    s_btn.setText(schedule.getName());
                    s_btn.setId(i);
                    s_btn.setTag(schedule);

                    _schedule_list.addView(s_btn);
                    s_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (_event != null) {
                                // Finds the schedule by the button id set from the loop index. The
                                // chosen schedule takes the current start and end indices before
                                // being passed to move.
                                Schedule target = _schedules.get(v.getId());
                                target.setStartIdx(_schedule.getStartIdx());
                                target.setEndIdx(_schedule.getEndIdx());
                                _event.move(target);
                                ad.dismiss();
                            }
                        }
                    });
                }
            } else {
                _schedule_list_layout.setVisibility(View.GONE);
            }

            // This listener is attached only when a schedule is given, so the hint read in
            // getNewScheduleName has already been set.
            _ok_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (_event != null){
                        _schedule.setName(getNewScheduleName());
                        _event.create(_schedule);
                    }
                    ad.dismiss();
                }
            });
        }
        else {
            _schedule_list_layout.setVisibility(View.GONE);
            _create_schedule_layout.setVisibility(View.GONE);
        }
        // The cancel button reports cancel only if a listener exists, and it closes the dialog
        // either way.
        _cancel_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                if (_event != null){
                    _event.cancel();
                }
                ad.dismiss();
            }});

        // All handlers read ad when they run. Clicks can only arrive after show(), so ad is
        // assigned by then.
        ad = builder.create();
        ad.show();
    }
    /**
     * Builds a name such as "Seg [3,10]" from the start segment's name and the one-based start
     * page and line; here page index 2 and line index 9 give 3 and 10.
     */
    private String schedule2Name(){
        LMSegment segment = LMBook.openSegment(_book.idx, _schedule.getStartSegIdx());
        String seg_name = segment.getName();
        String name = seg_name + " [" + (_schedule.getStartPageIdx()+1) + "," + (_schedule.getStartLineIdx()+1) + "]";
        return name;
    }
    /**
     * Returns the trimmed input. If that is empty, it returns the hint, so an all-space entry gets
     * the suggested name.
     */
    private String getNewScheduleName(){
        String name = _schedule_name_edit.getText().toString();
        name = name.trim();
        if (TextUtils.isEmpty(name)){
            name = _schedule_name_edit.getHint().toString();
        }
        return name;
    }
    /**
     * In normal mode it describes the entry's second-side start, using the _2_ fields; in sec mode
     * it uses the _1_ fields. In both cases the segment is looked up in _go_book.
     */
    private String getMap2BForward(LMMap2B map2b){
        String fs;
        if (! _sec_mode){
            fs = _go_book.getSegment(map2b._2_seg_start_idx).getName();
            fs += String.format(pl_format, map2b._2_page_start_idx + 1, map2b._2_line_start_idx + 1);
        }
        else{
            fs = _go_book.getSegment(map2b._1_seg_start_idx).getName();
            fs += String.format(pl_format, map2b._1_page_start_idx + 1, map2b._1_line_start_idx + 1);
        }
        return fs;
    }

}
