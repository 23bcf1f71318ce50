/*
 * Asks the user to confirm a sound install in a dialog. OK calls the event's OK and dismisses;
 * cancel only dismisses, so the caller hears only of a confirmation.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solnofen.GuangLun.R;

public class InstallSoundDialog {
	public interface DEvent {
		public void OK();
	}

	private DEvent _event = null;
	private Context _cxt = null;
	private AlertDialog ad;
	private Button _ok_btn;
	private Button _cancel_btn;
	private TextView _msg_txt;
	
	public InstallSoundDialog(Context cxt, DEvent event)
	{
		_cxt = cxt;
		_event = event;
	}

	/**
	 * Each call inflates a fresh view and creates a new dialog, replacing ad, so the buttons
	 * dismiss the dialog made by the latest call.
	 */
	public void prompt()
	{
		View content_view;
		LayoutInflater inflater = null;


		inflater = LayoutInflater.from(_cxt);
		content_view = inflater.inflate(R.layout.dlg_install_sound, null);

		AlertDialog.Builder alert_builder = new AlertDialog.Builder(_cxt);
		alert_builder.setView(content_view);
		alert_builder.setTitle(R.string.install_sound);


		_msg_txt = (TextView) content_view.findViewById(R.id.msg_install_sound_txt);
		_ok_btn = (Button) content_view.findViewById(R.id.ok);
		_cancel_btn = (Button) content_view.findViewById(R.id.cancel);

		_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if( _event != null )
					_event.OK();
				ad.dismiss();
			}
		});
		
		_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ad.dismiss();
			}
		});

		ad = alert_builder.create();
		ad.show();
	}

}
