/*
 * A RecyclerView that, when detached from its window, swaps its adapter for null and recycles its
 * current item views, so the detached list stops referencing the adapter and its item views.
 */
package com.ixlerel.dev529291.app899475;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true); // Drop the adapter and recycle the existing views
    }
}
