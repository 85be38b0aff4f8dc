package com.pelsavel.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a {@link QuickAction}: a title, an optional icon and the handler run when the entry
 * is tapped.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * The listener gets the row view that was tapped. It is read at tap time, so it may also be set
	 * after the item was added.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}
}
