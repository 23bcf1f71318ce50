/*
 * Shows a dialog with minute and second pickers for choosing a position within a sound that lasts
 * _times seconds. OK reports the picked minute and second through DEvent.OK, clamped to that
 * length. Cancel only closes the dialog.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.widget.numberPicker.NumberPicker;

public class TimeIdxDialog {
    public interface DEvent{
        public void OK(int min, int sec);
    }
    /**
     * Total length in seconds. It sets the minute picker's upper bound and is the limit for the
     * clamp on OK.
     */
    private int _times;
    private NumberPicker _min_np;
    private NumberPicker _sec_np;
    private Button  _ok_btn;
    private Button  _cancel_btn;
    private Context _cxt;
    private DEvent  _event;
    private AlertDialog ad;
    public TimeIdxDialog(Context cxt, DEvent event, int times){
        _cxt = cxt;
        _event = event;
        _times  = times;
    }

    public void prompt()
    {
        LayoutInflater inflater = LayoutInflater.from(_cxt);
        final View view = inflater.inflate(R.layout.dlg_time_idx, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(_cxt);
        builder.setView(view);
        builder.setTitle(R.string.sound_position);

        _min_np = (NumberPicker) view.findViewById(R.id.min_np);
        _sec_np = (NumberPicker) view.findViewById(R.id.sec_np);
        _ok_btn = (Button) view.findViewById(R.id.ok);
        _cancel_btn = (Button) view.findViewById(R.id.cancel);


        _min_np.setMinValue(0);
        // Integer division gives whole minutes, so 125 seconds allows minutes 0 to 2.
        _min_np.setMaxValue(_times / 60);
        _sec_np.setMinValue(0);
        // The seconds range is fixed, so the pickers together can go past _times within the last
        // minute.
        _sec_np.setMaxValue(59);

        _ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int min = _min_np.getValue();
                int sec = _sec_np.getValue();

                // clamp the picked position to the total length
                if (_times < min * 60 + sec){
                    // With _times of 125, a pick of 2:30 (150 seconds) is reset to 2 minutes 5
                    // seconds.
                    min = _times / 60;
                    sec = _times % 60;
                }
                if (_event != null){
                    _event.OK(min, sec);
                }
                ad.dismiss();
            }
        });
        // Cancel closes without calling the listener.
        _cancel_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                    ad.dismiss();
            }});

        ad = builder.create();
        ad.show();
    }

}
