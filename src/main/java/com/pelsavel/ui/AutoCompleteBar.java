package com.pelsavel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavel.tools.ACTool;

import java.util.ArrayList;

/**
 * List of completion variants laid over the lower half of the editor. Each row shows a variant's
 * label with its detail below; tapping a row hands the variant to the listener. The bar never
 * closes itself on a tap: the listener calls {@link #hide()}.
 */
public class AutoCompleteBar extends ListView {

	/**
	 * Told which variant was tapped.
	 */
	public interface OnVariantSelectListener {
		void onSelect(ACTool.AcVariant v);
	}

	private static final int BACKGROUND = 0xFFF2F2F2;

	private final ACTool.AcVariant[] mVariants;
	private final ArrayList<ACTool.AcVariant> mShown = new ArrayList<ACTool.AcVariant>();
	private final FrameLayout mContainer;
	private final OnVariantSelectListener mListener;
	private final VariantAdapter mAdapter = new VariantAdapter();

	/**
	 * @param variants all variants, kept for later filtering; null counts as none
	 * @param container the layout holding the editor, which the bar is added to
	 */
	public AutoCompleteBar(Context context, ACTool.AcVariant[] variants, FrameLayout container,
			OnVariantSelectListener listener) {
		super(context);
		mVariants = variants != null ? variants : new ACTool.AcVariant[0];
		mContainer = container;
		mListener = listener;
		for (ACTool.AcVariant v : mVariants)
			mShown.add(v);
		setBackgroundColor(BACKGROUND);
		// Without a matching hint old list views draw black while scrolling.
		setCacheColorHint(BACKGROUND);
		setAdapter(mAdapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				select(mShown.get(position));
			}
		});
	}

	/**
	 * Adds the bar to the bottom half of the container. A bar of an earlier completion still there
	 * is removed first, so only one is ever shown.
	 */
	public void show() {
		for (int i = mContainer.getChildCount() - 1; i >= 0; i--) {
			View child = mContainer.getChildAt(i);
			if (child instanceof AutoCompleteBar && child != this)
				mContainer.removeViewAt(i);
		}
		if (getParent() != null)
			return;
		int height = mContainer.getHeight() > 0 ? mContainer.getHeight() / 2
				: getResources().getDisplayMetrics().heightPixels / 3;
		mContainer.addView(this, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, height, Gravity.BOTTOM));
	}

	/**
	 * Removes the bar from its container. Safe to call when it is not shown.
	 */
	public void hide() {
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
	}

	/**
	 * Keeps the variants matching what is typed, ignoring case: those whose label starts with the
	 * word, or whose name starts with the word's text after its last dot. The name is the label's
	 * text after its last dot, without a trailing "(...)": "s.substring(p0)" has the name
	 * "substring". A null word keeps all. When nothing is left the bar hides itself.
	 * 
	 * @param word the word before the cursor, e.g. "s.sub"
	 * @return whether any variant is left
	 */
	public boolean filter(String word) {
		String typed = word == null ? "" : word.toLowerCase();
		String afterDot = typed.substring(typed.lastIndexOf('.') + 1);
		mShown.clear();
		for (ACTool.AcVariant v : mVariants)
			if (matches(v.getLabel(), typed, afterDot))
				mShown.add(v);
		mAdapter.notifyDataSetChanged();
		if (mShown.isEmpty()) {
			hide();
			return false;
		}
		return true;
	}

	private static boolean matches(String label, String typed, String afterDot) {
		if (label == null)
			return false;
		String l = label.toLowerCase();
		if (l.startsWith(typed))
			return true;
		if (l.endsWith(")") && l.lastIndexOf('(') >= 0)
			l = l.substring(0, l.lastIndexOf('('));
		return l.substring(l.lastIndexOf('.') + 1).startsWith(afterDot);
	}

	private void select(ACTool.AcVariant v) {
		if (mListener != null)
			mListener.onSelect(v);
	}

	/**
	 * Rows of the shown variants: the label in bold, the detail below it in grey.
	 */
	private class VariantAdapter extends BaseAdapter {

		public int getCount() {
			return mShown.size();
		}

		public Object getItem(int position) {
			return mShown.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(getContext());
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding(8, 4, 8, 4);
				TextView label = new TextView(getContext());
				label.setTextColor(0xFF000000);
				label.setTypeface(Typeface.DEFAULT_BOLD);
				row.addView(label);
				TextView detail = new TextView(getContext());
				detail.setTextColor(0xFF606060);
				detail.setTextSize(12);
				row.addView(detail);
				// A click on the row, or on its label, selects the variant both carry as tag.
				View.OnClickListener onClick = new View.OnClickListener() {
					public void onClick(View v) {
						select((ACTool.AcVariant) v.getTag());
					}
				};
				row.setOnClickListener(onClick);
				label.setOnClickListener(onClick);
			}
			ACTool.AcVariant v = mShown.get(position);
			row.setTag(v);
			TextView label = (TextView) row.getChildAt(0);
			label.setTag(v);
			label.setText(v.getLabel());
			TextView detail = (TextView) row.getChildAt(1);
			String d = v.getDetail();
			detail.setText(d);
			detail.setVisibility(d == null || d.length() == 0 ? View.GONE : View.VISIBLE);
			return row;
		}
	}
}
