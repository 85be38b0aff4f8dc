package com.pelsavel.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out as a grid of equal tiles with equal gaps between them and at the edges.
 * Every tile gets the size of the largest child, shrunk if the grid would not fit otherwise.
 * <p>
 * The column count is the one leaving the widest smallest gap, so four tiles come out as 2 x 2 on
 * a portrait screen and as 4 x 1 on a wide landscape one. Column counts that would leave a whole
 * column empty, like 3 for four tiles, are not used. Gone children take no tile.
 */
public class DashboardLayout extends ViewGroup {

	private int mCols = 1;
	private int mTileW;
	private int mTileH;
	private int mGapX;
	private int mGapY;

	public DashboardLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean freeW = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		boolean freeH = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		width = Math.max(width, 0);
		height = Math.max(height, 0);

		// First pass: the natural size of each child gives the tile size.
		int wSpec = freeW ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int hSpec = freeH ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		int count = 0;
		int maxW = 0;
		int maxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(wSpec, hSpec);
			maxW = Math.max(maxW, child.getMeasuredWidth());
			maxH = Math.max(maxH, child.getMeasuredHeight());
			count++;
		}
		if (count == 0) {
			mCols = 1;
			setMeasuredDimension(resolveSize(getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
					resolveSize(getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
			return;
		}

		mCols = chooseColumns(count, width, height, freeW, freeH, maxW, maxH);
		int rows = (count + mCols - 1) / mCols;
		mTileW = freeW ? maxW : Math.min(maxW, width / mCols);
		mTileH = freeH ? maxH : Math.min(maxH, height / rows);
		mGapX = freeW ? 0 : (width - mCols * mTileW) / (mCols + 1);
		mGapY = freeH ? 0 : (height - rows * mTileH) / (rows + 1);
		// A side without a size limit takes the gap of the other side.
		if (freeW)
			mGapX = mGapY;
		if (freeH)
			mGapY = mGapX;

		// Second pass: every child fills its tile.
		wSpec = MeasureSpec.makeMeasureSpec(mTileW, MeasureSpec.EXACTLY);
		hSpec = MeasureSpec.makeMeasureSpec(mTileH, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
				child.measure(wSpec, hSpec);
		}

		int w = freeW ? mCols * mTileW + (mCols + 1) * mGapX : width;
		int h = freeH ? rows * mTileH + (rows + 1) * mGapY : height;
		setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h + getPaddingTop()
				+ getPaddingBottom());
	}

	/**
	 * With both sides limited, picks the column count whose smaller gap is the largest. With only
	 * the width limited, picks the most columns that fit; with only the height limited, a single
	 * row; with neither, a square-ish grid.
	 */
	private static int chooseColumns(int count, int width, int height, boolean freeW, boolean freeH,
			int tileW, int tileH) {
		if (freeW && freeH)
			return (int) Math.ceil(Math.sqrt(count));
		if (freeW)
			return count;
		int best = 1;
		int bestScore = Integer.MIN_VALUE;
		for (int cols = 1; cols <= count; cols++) {
			int rows = (count + cols - 1) / cols;
			// Skip a count needing as many rows as one column less: it only adds an empty column.
			if (cols > 1 && (count + cols - 2) / (cols - 1) == rows)
				continue;
			int gapX = (width - cols * tileW) / (cols + 1);
			int score;
			if (freeH)
				score = gapX >= 0 ? cols : gapX;
			else
				score = Math.min(gapX, (height - rows * tileH) / (rows + 1));
			if (score > bestScore) {
				bestScore = score;
				best = cols;
			}
		}
		return best;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int rows = Math.max(1, (countVisible() + mCols - 1) / mCols);
		// Pixels left over by the integer gaps are split between both edges to keep the grid
		// centred.
		int usedW = mCols * mTileW + (mCols + 1) * mGapX;
		int usedH = rows * mTileH + (rows + 1) * mGapY;
		int left0 = getPaddingLeft()
				+ Math.max(0, (r - l - getPaddingLeft() - getPaddingRight() - usedW) / 2) + mGapX;
		int top0 = getPaddingTop()
				+ Math.max(0, (b - t - getPaddingTop() - getPaddingBottom() - usedH) / 2) + mGapY;
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int left = left0 + (index % mCols) * (mTileW + mGapX);
			int top = top0 + (index / mCols) * (mTileH + mGapY);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			index++;
		}
	}

	private int countVisible() {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i).getVisibility() != GONE)
				n++;
		return n;
	}
}
