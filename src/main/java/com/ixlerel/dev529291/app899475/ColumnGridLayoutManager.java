/*
 * Adjusts a GridLayoutManager's span count so column width stays near a target: a dpi value from
 * ThemeUtils divided by the span count given at construction. On attach it keeps a weak reference
 * to the RecyclerView and computes a count. If the view has no width yet, it registers a one-shot
 * global layout listener that recomputes once layout finishes.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep the view alive; it is reset on detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

	protected int spanCount;

	/** The span count given at construction, which every computation fits to the width. */
	private final int expectedSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		expectedSpanCount = spanCount;
	}

	/**
	 * Example: span 2 and dpi 400 give a target of 200; at width 1080, spans 2 to 6 give widths
	 * 540, 360, 270, 216 and 180, with differences 340, 160, 70, 16 and 20, so the loop stops at 6
	 * and returns 5. Never below expectedSpanCount, and at most nine counts are tried.
	 */
	protected final int computeSpanCount(int expectedSpanCount) {
		RecyclerView recyclerView = recyclerViewRef.get();

		if (recyclerView == null) {
			return expectedSpanCount;
		}

		if (recyclerView.getWidth() == 0) {
			// not laid out yet, recompute once the layout is known
			ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();

			viewTreeObserver.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

			return expectedSpanCount;
		}

		Context context = recyclerView.getContext();
		int recyclerViewWidth = recyclerView.getWidth();

		int ret = expectedSpanCount;

		if (ThemeUtils.isAutoSpanEnabled(context)) {
			int dpi = ThemeUtils.getDpi(context);
			int expectedColumnWidth = dpi / expectedSpanCount;

			int bigRange = 9;

			int smallestDiff = Integer.MAX_VALUE;
			int spanDelta = 0;

			int prevDiffWidth = Integer.MAX_VALUE;

			while (spanDelta < bigRange) {
				int possibleSpanCount = expectedSpanCount + spanDelta;

				int possibleColumnWidth = recyclerViewWidth / possibleSpanCount;

				int diffWidth = Math.abs(possibleColumnWidth - expectedColumnWidth);
				if (diffWidth < smallestDiff) {
					smallestDiff = diffWidth;
					ret = possibleSpanCount;
				} else if (diffWidth > prevDiffWidth) { // no need to continue if we know we are increasing, not decreasing
					break;
				}

				prevDiffWidth = diffWidth;

				spanDelta++;
			}
		} else {
			recyclerView.getWidth();
		}

		return ret;
	}

	@Override public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<>(recyclerView);

		// The view is often not laid out yet at attach, which takes the listener path.
		int spanCount = computeSpanCount(expectedSpanCount);

		setSpanCount(spanCount);
	}

	@Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef = new WeakReference<>(null);
	}

	/**
	 * Mirrors the value into the field so subclasses can read the last applied count.
	 */
	@Override public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from Jelly Bean on, so older versions use
			// the deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Applies the count to whatever layout manager the view holds when layout completes.
			GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();

			int spanCount = computeSpanCount(expectedSpanCount);

			layoutManager.setSpanCount(spanCount);
		}
	}
}
