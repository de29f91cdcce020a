/*
 * Gives each grid tile the same margin on all four sides, converted once from dp to pixels in the
 * constructor.
 */
package com.solnorex.onepieceringtone;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Spaces grid tiles: the offset (in dp) is split evenly around each tile.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingDecoration(Context context, float offsetDp) {
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, offsetDp,
                context.getResources().getDisplayMetrics());
        // Half goes on each side, so two neighbours add up to the full offset. Example: 8 dp at
        // density 2.0 is 16 px, which gives 8 px per side, 16 px between tiles and 8 px at the
        // outer edges.
        halfSpacing = Math.round(spacing / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
