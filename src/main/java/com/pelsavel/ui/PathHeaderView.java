package com.pelsavel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling row of buttons, one per folder of a path, starting with the root "/".
 * For "/mnt/sdcard/" the buttons are "/", "mnt" and "sdcard"; pressing "mnt" reports the path
 * "/mnt/". The last button, the current folder, is shown in bold.
 */
public class PathHeaderView extends HorizontalScrollView {

	/**
	 * Told which folder button was pressed.
	 */
	public interface OnDirSelectedListener {
		/**
		 * @param btnPressed the pressed button
		 * @param strDisplayPath the button's label, e.g. "sdcard", or "/" for the root
		 * @param pathName the folder's full path ending in "/", e.g. "/mnt/sdcard/"
		 */
		void onSelected(Button btnPressed, String strDisplayPath, String pathName);
	}

	private final LinearLayout mButtons;
	private final OnDirSelectedListener mListener;

	/**
	 * @param path absolute path of the current folder, with or without a trailing "/"; null or ""
	 *            means the root
	 */
	public PathHeaderView(Context context, String path, OnDirSelectedListener listener) {
		super(context);
		mListener = listener;
		setHorizontalScrollBarEnabled(false);
		mButtons = new LinearLayout(context);
		mButtons.setOrientation(LinearLayout.HORIZONTAL);
		addView(mButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		rebuild(path);
	}

	/**
	 * Replaces the buttons with those of the given path and scrolls to its end. Empty names, as in
	 * "/a//b", are skipped.
	 */
	public void rebuild(String path) {
		mButtons.removeAllViews();
		Button last = addDirButton("/", "/");
		if (path != null) {
			StringBuilder full = new StringBuilder("/");
			for (String name : path.split("/")) {
				if (name.length() == 0)
					continue;
				full.append(name).append('/');
				last = addDirButton(name, full.toString());
			}
		}
		last.setTypeface(Typeface.DEFAULT_BOLD);
		// The width is known only after layout, so the scroll waits for it.
		post(new Runnable() {
			public void run() {
				scrollTo(mButtons.getWidth(), 0);
			}
		});
	}

	private Button addDirButton(final String label, final String pathName) {
		final Button b = new Button(getContext());
		b.setText(label);
		b.setSingleLine(true);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null)
					mListener.onSelected(b, label, pathName);
			}
		});
		mButtons.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return b;
	}
}
