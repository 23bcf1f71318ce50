/*
 * Shows and sets the folder used for the first sound set, which is stored through the
 * application's BookUtils. onActivityCreated shows the current path in a label, and its button
 * opens a directory picker that starts at "/". The picker's pick callback stores the chosen folder
 * and updates the label; cancel leaves both as they were.
 */
package com.solnofen.GuangLun.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solnofen.GuangLun.GunagLunApp;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.widget.DirectoryPickDialog;

public class SettingFrg extends BaseMainFrg {
	BookUtils _book_utils;
	TextView _sound1_path_txt;
	Button _sound1_setting_btn;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_book_utils = ((GunagLunApp)getActivity().getApplication()).getBookUtils();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vRoot = inflater.inflate(R.layout.frg_setting, null);

		_sound1_path_txt = (TextView)vRoot.findViewById(R.id.sound1_path_txt);
		_sound1_setting_btn = (Button)vRoot.findViewById(R.id.sound1_setting_btn);

		return vRoot;
	}
	
	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
	
		String af_path = ((GunagLunApp) getActivity().getApplication()).getBookUtils().getGLS1Path();
		// With no stored path, the label keeps the text from its layout.
		if (af_path != null)
			_sound1_path_txt.setText(af_path);
			
		_sound1_setting_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Browsing starts at the filesystem root; the two flags are passed as they stand.
				DirectoryPickDialog dpick_dlg = new DirectoryPickDialog(SettingFrg.this.getActivity(), 
						_dir_evt, "/", true, false);
				dpick_dlg.prompt();
			}
		});
	}
	
	DirectoryPickDialog.DEvent _dir_evt = new DirectoryPickDialog.DEvent() {
		@Override
		public void pick(String directory) {
			// The picked path becomes the sound folder and is shown. Cancel leaves both unchanged.
			((GunagLunApp) getActivity().getApplication()).getBookUtils().setGLS1Path(directory);
			_sound1_path_txt.setText(directory);
		}

		@Override
		public void cancel() {
		}
	};

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
