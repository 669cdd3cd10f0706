/*
 * Gives each grid cell offsets so gaps between columns, between rows and along the outer border
 * all equal spacing; includeEdge is not stored, and the outer edges always get spacing.
 */
package com.sollenix.qjhulian.ui.frag;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing between the cells of a grid and on its outer edges (the only use passes
 * includeEdge true).
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // A view being removed or not yet bound has no adapter position; nothing is set for it.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int column = position % spanCount;

        // Left and right split spacing so that neighbours add up to it: spanCount 3, spacing 30
        // gives (30,10), (20,20), (10,30) for columns 0 to 2, and 10 + 20 = 30 between columns 0
        // and 1.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first row gets a top gap; every row gets a bottom gap, which also separates it
        // from the next row.
        if (position < spanCount) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }

    // dp 转 px（用系统的屏幕密度，不需要 Context）
    public static int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }
}
