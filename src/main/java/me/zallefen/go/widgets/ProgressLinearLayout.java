/*
 * A LinearLayout that switches between a lazily added spinner and its own children. Both public
 * methods go through setChildrenVisible, which shows either the spinner alone or every other
 * child.
 */
package me.zallefen.go.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * showLoading shows a spinner in place of the children; showContent shows the children again.
 */
public class ProgressLinearLayout extends LinearLayout {
    /**
     * Created on the first showLoading and then kept as a child, so later calls reuse it rather
     * than adding another.
     */
    private ProgressBar spinner;

    public ProgressLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        if (spinner == null) {
            spinner = new ProgressBar(getContext());
            addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setChildrenVisible(false);
    }

    public void showContent() {
        setChildrenVisible(true);
    }

    private void setChildrenVisible(boolean content) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child is visible when "is the spinner" differs from content. With content false
            // only the spinner shows; with true every other child shows and the spinner is gone.
            // Before any showLoading no child equals the null spinner, so all children show.
            child.setVisibility((child == spinner) != content ? View.VISIBLE : View.GONE);
        }
    }
}
