/*
 * Shows a picker and time selector for the sound tracks held in one container file, and asks the
 * hosting window to play the chosen track from the chosen second. onCreateView binds the views,
 * fills the spinner through updateAudioUI, then attaches listeners; the spinner, seek bar and time
 * dialog all write the shared fields _select_idx, _s_mid and _cur_t_idx. uiUpdateSelect reads the
 * selected slice's duration to size the seek bar, and uiUpdateTimeIdx turns _cur_t_idx into mm:ss
 * text. The play button passes _s_mid and _cur_t_idx to GuangLunWnd.
 */
package com.solnofen.GuangLun.fragments;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solnofen.GuangLun.GuangLunWnd;
import com.solnofen.GuangLun.GunagLunApp;
import com.solnofen.GuangLun.R;
import com.solnofen.GuangLun.data.MusicIndex;
import com.solnofen.GuangLun.data.MusicMaps;
import com.solnofen.GuangLun.utils.BookUtils;
import com.solnofen.GuangLun.widget.TimeIdxDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SoundPlayFrg extends BaseMainFrg
{
	Spinner _sound_track_spinner;
	SeekBar _time_seekbar;
	TextView _time_idx_txt;
	ImageButton _play_btn;
	MusicMaps _sound_maps;

	MusicIndex _select_idx;
	BookUtils _butil;

	/**
	 * Spinner position of the selected track; compared in onItemSelected to skip repeats.
	 */
	int _cur_pos;
	int _s_mid;
	/**
	 * Duration of the selected track in whole seconds, also used as the seek bar maximum and the
	 * dialog's limit.
	 */
	long _sound_dur = 0;
	/**
	 * Chosen start time in seconds, shared by the seek bar, the dialog and the play button.
	 */
	int _cur_t_idx = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// updateAudioUI runs before the listeners are attached, so filling and selecting the
		// spinner there triggers none of the handlers below.
		View vRoot = inflater.inflate(R.layout.frg_sound_play, null);
		_sound_track_spinner = (Spinner)vRoot.findViewById(R.id.sound_track_spinner);
		_time_idx_txt = (TextView)vRoot.findViewById(R.id.time_idx_txt);
		_time_seekbar = (SeekBar)vRoot.findViewById(R.id.time_seekbar);
		_play_btn = (ImageButton)vRoot.findViewById(R.id.play_btn);

		updateAudioUI();

		_time_idx_txt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				TimeIdxDialog time_dlg = new TimeIdxDialog(getActivity(), _time_idx_event, (int) _sound_dur);
				time_dlg.prompt();
			}
		});

		_sound_track_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning on the position already held ignores the spinner's callback for the
				// selection made in updateAudioUI, which would otherwise reload the track and
				// reset the time to zero.
				if (_sound_maps == null || _sound_maps._indexs == null
						|| _cur_pos == position)
				{
					return;
				}
				_cur_pos = position;
				_select_idx = _sound_maps._indexs.get(position);
				// The choice is stored in BookUtils as well, so updateAudioUI can restore it when
				// the view is rebuilt.
				_butil.setSelectSoundIdx(_select_idx._mid);
				_s_mid = _select_idx._mid;
				uiUpdateSelect();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});
		
		_time_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress set by code, such as from the dialog or uiUpdateSelect, is ignored, so
				// only drags change _cur_t_idx.
				if(!fromUser)
				{
					return;
				}
				_cur_t_idx = progress;
				// false because the seek bar already shows this progress.
				uiUpdateTimeIdx(false);
			}
		});
		
		_play_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(getActivity() instanceof  GuangLunWnd)
				{
					GuangLunWnd gw = (GuangLunWnd)getActivity();
					gw.menuClick2SoundTrack(_s_mid, _cur_t_idx);
				}
			}
		});
		
		return vRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedState)
	{
		super.onActivityCreated(savedState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((GuangLunWnd)getActivity()).checkSoundInstalledUI();
	}

	private void updateAudioUI()
	{
		_sound_maps = null;
		// Every later step depends on BookUtils; without it the spinner stays empty.
		_butil = ((GunagLunApp)getActivity().getApplication()).getBookUtils();
		if (_butil != null)
		{
			_s_mid = _butil.getSelectSoundIdx();
			
			_sound_maps = _butil.getGLS1Maps();
			if ( _sound_maps != null && _sound_maps._indexs != null && _sound_maps._indexs.size() > 0)
			{
				String[] sound_track_name = new String[_sound_maps._indexs.size()];
				final String format = "%03d%s";
				for (int i = 0; i< _sound_maps._indexs.size(); i++)
				{
					MusicIndex mi = _sound_maps._indexs.get(i);
					if (_s_mid == mi._mid)
					{
						_select_idx = mi;
						_cur_pos = i;
					}
					// Tracks come in pairs: side A and side B of each numbered tape
					int ni = i / 2 + 1;
					int si = i % 2;
					// For example i=0 gives "001A", i=1 gives "001B" and i=4 gives "003A".
					sound_track_name[i] = String.format(format, ni, (si == 0 ? "A" : "B"));
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.text_spinner_text, sound_track_name);
				adapter.setDropDownViewResource(R.layout.text_spinner_dropdown_text);
				_sound_track_spinner.setAdapter(adapter);
				// A stored id of 1 forces the first entry, whatever the loop matched.
				if (_s_mid == 1)
				{
					_cur_pos = 0;
				}
				_sound_track_spinner.setSelection(_cur_pos); 
			}

			if (_select_idx != null)
			{
				uiUpdateSelect();
			}
		}
		
	}
	
	private void uiUpdateSelect()
	{
		if (_select_idx == null || _butil == null)
		{
			return;
		}
		MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
		FileInputStream mcf_in = null;
		try{
			String mcf_path = _butil.getGLS1Mcf();
			
			File mcf_file = new File(mcf_path);
			FileDescriptor mcf_fd;
			try
			{
				mcf_in = new FileInputStream(mcf_file);
				mcf_fd = mcf_in.getFD();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
			// The selected track is a slice of the container file
			metaRetriever.setDataSource(mcf_fd, _select_idx._offset, _select_idx._length);
			String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Milliseconds to whole seconds, dropping the remainder: "185400" becomes 185.
			_sound_dur = Long.parseLong(duration) / 1000;
			
			_time_seekbar.setMax((int) _sound_dur);
			_cur_t_idx = 0;
			_time_seekbar.setProgress(_cur_t_idx);
			uiUpdateTimeIdx(false);
		}
		catch(IllegalArgumentException ex)
		{
			
		}
		finally
		{
			// Released and closed on every path, including the early returns when the file cannot
			// be opened.
			try { metaRetriever.release(); } catch (IOException e) { }
			try { if (mcf_in != null) mcf_in.close(); } catch (IOException e) { }
		}
	}
	
	private void uiUpdateTimeIdx(boolean update_seekbar)
	{
		// Splits seconds for display: 125 gives "02:05".
		int mm = _cur_t_idx / 60;
		int ss = _cur_t_idx % 60;
		String ti_str =  String.format("%02d:%02d", mm, ss);
		_time_idx_txt.setText(ti_str);
		if (update_seekbar)
		{
			_time_seekbar.setProgress(_cur_t_idx);
		}
	}
	
	TimeIdxDialog.DEvent _time_idx_event = new TimeIdxDialog.DEvent()
	{
		@Override
		public void OK(int min_idx, int sec_idx)
		{
			// Whole seconds: 3 minutes and 20 seconds give 200; the seek bar is moved only when
			// the time actually changes.
			int t_idx = min_idx * 60 + sec_idx;
			if (t_idx != _cur_t_idx)
			{
				_cur_t_idx = t_idx;
				uiUpdateTimeIdx(true);
			}
		}
	};
}
