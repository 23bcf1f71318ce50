/*
 * Shows a dialog for renaming one Schedule. The field's hint shows the current name. OK writes a
 * trimmed, non-blank name into the schedule and passes it to DEvent.ok, then closes. Cancel only
 * closes.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.contents.data.Schedule;

public class ScheduleRenameDialog {
    public interface DEvent{
        public void ok(Schedule schedule);
    }
    Button          _cancel_btn;
    EditText        _schedule_name_edit;
    Button          _ok_btn;
    Schedule        _schedule;
    private Context _cxt;
    private DEvent  _event;
    private AlertDialog ad;
    /**
     * The schedule is changed in place by OK, and that same object is handed to the callback.
     */
    public ScheduleRenameDialog(Context cxt, DEvent event, Schedule schedule){
        _cxt = cxt;
        _event = event;
        _schedule = schedule;
    }

    public void prompt()
    {
        LayoutInflater inflater = LayoutInflater.from(_cxt);
        final View view = inflater.inflate(R.layout.dlg_schedule_rename, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(_cxt);
        builder.setView(view);
        builder.setTitle(R.string.schedule_setting);

        _cancel_btn = (Button) view.findViewById(R.id.cancel_btn);

        _schedule_name_edit = (EditText) view.findViewById(R.id.schedule_name_edit);
        _ok_btn = (Button) view.findViewById(R.id.ok_btn);

        // The current name appears only as a hint, so the field starts out empty.
        _schedule_name_edit.setHint(_schedule.getName());

        _ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (_event != null){
                    String name = getNewScheduleName();
                    // A blank or all-space entry gives null, which leaves the schedule unchanged
                    // and sends no callback, though the dialog still closes.
                    if (name != null) {
                        _schedule.setName(name);
                        _event.ok(_schedule);
                    }
                }
                ad.dismiss();
            }
        });
        _cancel_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                    ad.dismiss();
            }});

        ad = builder.create();
        ad.show();
    }
    /**
     * Returns the trimmed text, or null when nothing is left after trimming.
     */
    private String getNewScheduleName(){
        String name = _schedule_name_edit.getText().toString();
        name = name.trim();
        if (TextUtils.isEmpty(name)){
            name = null;
        }
        return name;
    }

}
