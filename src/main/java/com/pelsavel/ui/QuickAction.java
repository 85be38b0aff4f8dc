package com.pelsavel.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

/**
 * Small popup menu shown below an anchor view, listing its action items top to bottom. Each item is
 * a button labelled with the item's title and showing its icon on the left.
 * <p>
 * Tapping an item does not close the popup; the item's listener calls {@link #dismiss()} when it
 * wants to. A tap outside the popup or the back key closes it too.
 */
public class QuickAction {

	private final View mAnchor;
	private final int mSpacing;
	private final LinearLayout mItems;
	private final PopupWindow mWindow;

	/**
	 * @param anchor the view the popup drops down from
	 * @param spacing padding in pixels around the list and between an icon and its title
	 */
	public QuickAction(View anchor, int spacing) {
		mAnchor = anchor;
		mSpacing = spacing;
		Context context = anchor.getContext();

		mItems = new LinearLayout(context);
		mItems.setOrientation(LinearLayout.VERTICAL);
		mItems.setPadding(spacing, spacing, spacing, spacing);

		ScrollView sv = new ScrollView(context);
		sv.addView(mItems, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mWindow = new PopupWindow(sv, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is needed for a touch outside the popup to close it.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xE0303030));
		mWindow.setOutsideTouchable(true);
	}

	/**
	 * Appends a row for the item. Title and icon are read now; the listener is read when the row is
	 * tapped and gets the row itself.
	 */
	public void addActionItem(final ActionItem item) {
		Button row = new Button(mAnchor.getContext());
		row.setText(item.getTitle());
		row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		row.setCompoundDrawablePadding(mSpacing);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				View.OnClickListener l = item.getOnClickListener();
				if (l != null)
					l.onClick(v);
			}
		});
		mItems.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Shows the popup below the anchor. Does nothing when it is already showing.
	 */
	public void show() {
		if (!mWindow.isShowing())
			mWindow.showAsDropDown(mAnchor);
	}

	/**
	 * Closes the popup. Safe to call more than once.
	 */
	public void dismiss() {
		if (mWindow.isShowing())
			mWindow.dismiss();
	}
}
