/*
 * Gives each cell of a RecyclerView grid offsets so that every column ends up with the same width
 * and every gap measures spacing pixels. getItemOffsets splits each gap between the two cells
 * beside it according to the cell's column. With includeEdge the outer edges and the first row's
 * top get a gap as well. onDraw fills the whole list in gapPaint's colour underneath the items, so
 * the colour shows only through the gaps, and only when a non-zero colour was given.
 */
package decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Even gaps between the cells of a grid of spanCount columns (and at its edges when includeEdge). */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount, spacing;
    private final boolean includeEdge;
    /**
     * Colour 0 means no fill; onDraw checks for that value.
     */
    private final Paint gapPaint = new Paint();

    /** Gaps of the spacing in the colour between the rows of a list (spanCount columns on wide screens). */
    public SpacingItemDecoration(Context context, int color, int spanCount, int spacing) {
        this(spanCount, spacing, false);
        // Set after delegating because the other constructor resets the colour to 0.
        gapPaint.setColor(color);
    }

    public SpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        gapPaint.setColor(0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (gapPaint.getColor() != 0) canvas.drawRect(0, 0, parent.getWidth(), parent.getHeight(), gapPaint);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        if (includeEdge) {
            // Example with includeEdge, spanCount 3, spacing 30: columns get left/right 30/10,
            // 20/20 and 10/30, so each inner gap is 10+20=30 and each edge is 30. Multiplying
            // before dividing keeps the integer rounding small.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // Example without edges, spanCount 3, spacing 30: left/right are 0/20, 10/10 and 20/0,
            // so both inner gaps are 30 and the outer edges are 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Only rows after the first get a top gap; no bottom offset is set, so the last row
            // sits flush.
            if (position >= spanCount) outRect.top = spacing;
        }
    }
}
