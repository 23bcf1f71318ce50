/*
 * Shows a dialog for browsing directories and returns the chosen one. prompt builds the view,
 * wires the list and buttons, then calls showDirs, which moves _dir to _start_dir, fills _files
 * through filter and lists their names, with ".." first when a parent exists. Clicking ".." or a
 * directory row sets _start_dir and calls showDirs again, while a plain file row does nothing. OK
 * passes _dir's absolute path to pick, cancel calls cancel, and both dismiss the dialog.
 */
package com.solnofen.GuangLun.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solnofen.GuangLun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPickDialog {
	public interface DEvent {
		public void pick(String path);
		public void cancel();
	}

	private DEvent _event = null;
	private Context _cxt = null;

	private AlertDialog ad;

	private File _dir;
	private String _start_dir = "/";
	private boolean _show_hidden = false;
	private boolean _only_dir = true;
	/**
	 * Rows of the list after the optional ".." row, rebuilt on each showDirs.
	 */
	ArrayList<File> _files = new ArrayList<File>();

	TextView _dir_path_txt;
	ListView _files_list;
	Button _cancel_btn;
	Button _ok_btn;

	public DirectoryPickDialog(Context cxt, DEvent event, String start_dir, boolean only_dir, boolean show_hidden)
	{
		_cxt = cxt;
		_event = event;
		_start_dir = start_dir;
		_only_dir = only_dir;
		_show_hidden = show_hidden;
	}

	public void prompt()
	{
		View content_view;
		LayoutInflater inflater = null;


		inflater = LayoutInflater.from(_cxt);
		content_view = inflater.inflate(R.layout.dlg_directory_chooser, null);

		AlertDialog.Builder alert_builder = new AlertDialog.Builder(_cxt);
		alert_builder.setView(content_view);
		alert_builder.setTitle(R.string.directory_chooser);

		_dir_path_txt = (TextView) content_view.findViewById(R.id.dir_path_txt);
		_files_list = (ListView) content_view.findViewById(R.id.files_list);
		_cancel_btn = (Button) content_view.findViewById(R.id.cancel_btn);
		_ok_btn = (Button) content_view.findViewById(R.id.ok_btn);

		_files_list.setTextFilterEnabled(true);
		_files_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The first row is ".." whenever the current directory has a parent
				boolean has_parent = (_dir.getParent() != null);
				if( has_parent && position == 0 ) {
					_start_dir = _dir.getParent();
					showDirs();
				} else {
					// With a parent row the list position is one ahead of the index in _files,
					// e.g. position 3 is _files index 2.
					if( _files.get((has_parent ? position - 1 : position)).isDirectory() ) {
						_start_dir = _files.get((has_parent ? position - 1 : position )).getAbsolutePath();
						showDirs();
					}
				}
			}
			
		});
		_ok_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if( _event != null ) {
					// Reports _dir, the last directory actually opened, which can differ from the
					// path in the text.
					_event.pick(_dir.getAbsolutePath());
				}
				ad.dismiss();
			}
		});
		_cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if( _event != null ) {
					_event.cancel();
				}
				ad.dismiss();
			}
		});
		
		showDirs();

		ad = alert_builder.create();
		ad.show();
	}

	private void showDirs()
	{
		// The text shows the requested path even when it is not a directory, or one that cannot be
		// read after the first. In that case _dir keeps the previous directory, so the first path
		// shown must be an existing directory.
		_dir_path_txt.setText(_start_dir);

		File start_dir = new File(_start_dir);
		if( start_dir.isDirectory() && (_dir == null || start_dir.canRead()) )
			_dir = start_dir;

		// An unreadable first directory leaves the list empty.
		if( _dir.canRead() ) {
			filter(_dir.listFiles(), _only_dir, _show_hidden);
			_files_list.setAdapter( new ArrayAdapter<String>(_cxt, R.layout.row_directory_item, names((_dir.getParentFile() != null))));
		} 
	}

	/**
	 * Refills and returns the shared _files. With onlyDirs, plain files are dropped; hidden
	 * entries are kept only with showHidden. The result is sorted through File's natural order.
	 */
	public ArrayList<File> filter(File[] file_list, boolean onlyDirs, boolean showHidden) {
		_files.clear();
		for (File file : file_list) {
			if ((!onlyDirs || file.isDirectory()) && (showHidden || !file.isHidden() )) {
				_files.add(file);
			}
		}
		Collections.sort(_files);
		return _files;
	}

	public String[] names(boolean add_parent) {
		// One slot more than _files when the parent row is added, with names following in the
		// sorted order of _files.
		String[] names = new String[(add_parent ? _files.size() + 1 : _files.size())];
		int i = 0;
		if( add_parent ) {
			names[0] = "..";
			++i;
		}
		for (File file : _files) {
			names[i] = file.getName();
			++i;
		}
		return names;
	}
}
