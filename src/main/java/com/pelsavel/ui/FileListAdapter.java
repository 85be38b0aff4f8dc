package com.pelsavel.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsavel.R;

import java.io.File;

/**
 * Shows the files of a folder, one row per File, with an icon for its kind and its name. The
 * items are the File objects themselves, so list listeners can cast getItemAtPosition to File.
 */
public class FileListAdapter extends ArrayAdapter<File> {

	private int mLayout;
	private LayoutInflater mInflater;

	/**
	 * layout must hold an ImageView filelist_item_icon and a TextView filelist_item_name.
	 */
	public FileListAdapter(Context context, int layout, File[] files) {
		super(context, layout, files);
		mLayout = layout;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.filelist_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.filelist_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		File f = getItem(position);
		holder.icon.setImageResource(getIconResId(f));
		holder.name.setText(f.getName());
		return convertView;
	}

	/**
	 * Folders first, then by suffix. The suffix test is case-sensitive, as in CreateFileListener.
	 */
	private static int getIconResId(File f) {
		if (f.isDirectory())
			return R.drawable.folder;
		String name = f.getName();
		if (name.endsWith(".java"))
			return R.drawable.java;
		if (name.endsWith(".xml"))
			return R.drawable.xml;
		return R.drawable.file;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
