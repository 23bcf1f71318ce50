/*
 * Small replacement for the slide-expandable list library's ActionSlideExpandableListView (not
 * served by any registry): a ListView whose rows' R.id.expandable_toggle_button opens and closes
 * the row's R.id.expandable, one row open at a time, and whose action buttons report to an
 * OnActionClickListener with the row's position. No slide animation.
 */
package com.tjerkw.slideexpandable.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * setAdapter wraps the given adapter and forwards its data-change notices. Each getView shows a
 * row's expandable part only at mOpenPosition and sets that row's click listeners again. A toggle
 * click sets or clears mOpenPosition and redraws the list.
 */
public class ActionSlideExpandableListView extends ListView {

	public interface OnActionClickListener {
		void onClick(View itemView, View clickedView, int position);
	}

	private OnActionClickListener mListener;
	private int[] mButtonIds = new int[0];
	private int mOpenPosition = -1;

	public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		mListener = listener;
		mButtonIds = buttonIds;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		mOpenPosition = -1;
		super.setAdapter(new BaseAdapter() {
			{
				adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final View row = adapter.getView(position, convertView, parent);
				row.findViewById(R.id.expandable).setVisibility(
						position == mOpenPosition ? View.VISIBLE : View.GONE);
				row.findViewById(R.id.expandable_toggle_button).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mOpenPosition = (mOpenPosition == position) ? -1 : position;
								notifyDataSetChanged();
							}
						});
				for (int id : mButtonIds) {
					row.findViewById(id).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mListener != null) {
								mListener.onClick(row, v, position);
							}
						}
					});
				}
				return row;
			}
		});
	}
}
