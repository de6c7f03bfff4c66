// Stand-in for the payment SDK (no registry serves it): the list adapter that shows each
// channel's icon and name.
package com.pingplusplus.libone;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class b extends BaseAdapter {
	private final Activity activity;
	private final List<a_2> channels;

	public b(Activity activity, List channels) {
		this.activity = activity;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setCompoundDrawablePadding(padding);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTextColor(0xFF333333);
		view.setText(channels.get(position).b());
		view.setCompoundDrawablesWithIntrinsicBounds(channels.get(position).a(), 0, 0, 0);
		return view;
	}
}
