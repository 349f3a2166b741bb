// Stand-in for the RecyclerViewFastScroll library (com.futuremind), which no registry serves: a
// handle beside a RecyclerView; dragging it scrolls the list and shows the row's section title.
package com.futuremind.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends FrameLayout {
    private View handle;
    private TextView bubble;
    private RecyclerView recyclerView;
    private boolean dragging;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        handle = new View(context);
        handle.setBackgroundColor(0xFF9E9E9E);
        addView(handle, new LayoutParams((int) (8 * dp), (int) (40 * dp), Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        bubble = new TextView(context);
        bubble.setBackgroundColor(0xFF02B89A);
        bubble.setTextColor(Color.WHITE);
        bubble.setPadding((int) (12 * dp), (int) (6 * dp), (int) (12 * dp), (int) (6 * dp));
    }

    /**
     * The handle follows the list's scrolling, except while it is dragged.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                if (!dragging && range > 0) {
                    moveHandle((float) rv.computeVerticalScrollOffset() / range);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (recyclerView == null) {
                    return false;
                }
                dragging = true;
                // fall through
            case MotionEvent.ACTION_MOVE:
                float ratio = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                moveHandle(ratio);
                scrollList(ratio);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (bubble.getParent() != null) {
                    ((ViewGroup) getParent()).getOverlay().remove(bubble);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float ratio) {
        handle.setY(ratio * (getHeight() - handle.getHeight()));
    }

    /**
     * With 10 rows, a ratio of 0.55 goes to row 5; a ratio of 1 goes to the last row.
     */
    private void scrollList(float ratio) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min((int) (ratio * count), count - 1);
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionTitleProvider) {
            showBubble(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }

    /**
     * The bubble is wider than this column, so it is drawn in the parent's overlay, left of the
     * handle and level with it.
     */
    private void showBubble(String title) {
        ViewGroup parent = (ViewGroup) getParent();
        if (bubble.getParent() == null) {
            parent.getOverlay().add(bubble);
        }
        bubble.setText(title);
        bubble.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int top = getTop() + (int) handle.getY();
        bubble.layout(getLeft() - bubble.getMeasuredWidth(), top, getLeft(), top + bubble.getMeasuredHeight());
    }
}
