/*
 * Gives every grid cell the same padding on all four sides.
 */
package com.mivorio.dev693312.app717373;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of R.dimen.grid_spacing around each grid cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Neighbouring cells each add their own gap. Example: with spacing of 8 px, cells sit 16
        // px apart and 8 px from the list's edges.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
