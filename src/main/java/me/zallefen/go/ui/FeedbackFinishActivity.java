/*
 * Shows the feedback-finished layout with an up arrow and the feedback title. The other overridden
 * hooks add no menu, no listeners and no cleanup.
 */
package me.zallefen.go.ui;

import android.os.Bundle;

import me.zallefen.global.R;
import me.zallefen.go.ui.base.BaseActivity;

/**
 * Thanks the user once a feedback has been sent.
 */
public class FeedbackFinishActivity extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback_finish;
    }

    @Override
    protected int getMenuResId() {
        // 0 is never a valid Android resource id, so it stands for no menu.
        return 0;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // getSupportActionBar returns null when the theme has no action bar, so the arrow and
        // title are set only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feedback);
        }
    }

    @Override
    protected void setupListeners() {
    }

    @Override
    protected void releaseResources() {
    }
}
