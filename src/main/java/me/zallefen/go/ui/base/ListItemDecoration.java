/*
 * Adds a gap below one row and paints a band in it: getItemOffsets finds the row at position
 * itemCount - 3 and stores its view in anchorView, and onDrawOver draws over that stored view. The
 * band appears only after a layout pass has set anchorView, and itemCount is fixed at construction
 * rather than read from the adapter.
 */
package me.zallefen.go.ui.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.zallefen.global.R;

/**
 * Reserves dividerHeight below one item and paints a band there. It is the item whose
 * parent.getChildAdapterPosition(view) equals itemCount - 3; with 10 items, that is 7.
 */
public class ListItemDecoration extends RecyclerView.ItemDecoration {
    private Paint dividerPaint = new Paint();
    private Paint highlightPaint = new Paint();
    private int dividerHeight;
    private int itemCount;
    private View anchorView;

    public ListItemDecoration(Context context, int itemCount) {
        dividerPaint.setColor(context.getResources().getColor(R.color.white));
        highlightPaint.setColor(context.getResources().getColor(R.color.white_beta));
        dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.dp_14);
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Extra space below the third-to-last item
        int posi = parent.getChildAdapterPosition(view);
        if (posi == (itemCount - 3)) {
            outRect.bottom = dividerHeight;
            // Never cleared in this class, so it keeps the last matched view.
            anchorView = view;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The indexes here count child views on screen, not adapter positions; with itemCount 10,
        // children 0 to 8 are checked.
        for (int i = 0; i < itemCount - 1; i++) {
            View child = parent.getChildAt(i);
            if (child != anchorView) {
                continue;
            }
            if (child != null) {
                float top = child.getBottom();
                float bottom = child.getBottom() + dividerHeight;
                // With a bottom of 200 and a dividerHeight of 42, the band spans 200 to 242 and
                // the stripe 219 to 223.
                float middle = (bottom + top) / 2.0f;
                c.drawRect(left, top, right, bottom, dividerPaint);
                c.drawRect(left, middle - 2.0f, right, middle + 2.0f, highlightPaint);
            }
            // At most one band is drawn per pass.
            return;
        }
    }
}
