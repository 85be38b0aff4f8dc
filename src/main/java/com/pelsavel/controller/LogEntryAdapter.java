package com.pelsavel.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelsavel.R;
import com.pelsavel.tools.logcat.Level;
import com.pelsavel.tools.logcat.LogEntry;

import java.util.List;

/**
 * Logcat lines, one logcat_line TextView per entry, coloured by level.
 */
public class LogEntryAdapter extends ArrayAdapter<LogEntry> {

	/**
	 * entries must be modifiable, since lines are added and removed while logcat runs.
	 */
	public LogEntryAdapter(Context context, List<LogEntry> entries) {
		super(context, R.layout.logcat_line, entries);
	}

	/**
	 * Removes the entry at position, e.g. remove(0) drops the oldest line.
	 */
	public void remove(int position) {
		remove(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout root is a TextView, so ArrayAdapter inflates or reuses it and sets the
		// entry's toString(), which is the line text.
		TextView tv = (TextView) super.getView(position, convertView, parent);
		tv.setTextColor(getColor(getItem(position).getLevel()));
		return tv;
	}

	private static int getColor(Level level) {
		if (level == null)
			return 0xFF9E9E9E;
		switch (level) {
		case D:
			return 0xFF4F7FFF;
		case I:
			return 0xFF43A047;
		case W:
			return 0xFFFF9800;
		case E:
			return 0xFFE53935;
		case F:
			return 0xFFB0106A;
		case V:
		default:
			return 0xFF9E9E9E;
		}
	}
}
