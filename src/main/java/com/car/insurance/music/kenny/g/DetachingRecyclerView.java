/*
 * Keeps a RecyclerView from holding its adapter after the view leaves the window.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recycler view that releases its adapter when it is detached from the window.
 */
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
        // True also removes and recycles the current item views, so after reattaching the list
        // stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
