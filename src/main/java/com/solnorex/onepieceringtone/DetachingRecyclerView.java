/*
 * A RecyclerView that swaps its adapter for null, removing and recycling its current views,
 * whenever it is detached from its window, so a detached view stays registered with no adapter.
 */
package com.solnorex.onepieceringtone;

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
        // The parent's detach handling runs first, before the adapter is dropped.
        super.onDetachedFromWindow();

        // Unregister all adapter observers
        swapAdapter(null, true);
    }
}
