/*
 * A RecyclerView that hands its adapter back as null when it leaves its window, so that an
 * off-screen view no longer keeps or observes an adapter. The three constructors only forward to
 * RecyclerView.
 */
package com.zenvinia.quranpage30;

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
    protected void onDetachedFromWindow() {
        // The superclass finishes its detach first. Passing true to swapAdapter also removes and
        // recycles the item views that are currently shown.
        super.onDetachedFromWindow();
        // detach the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
