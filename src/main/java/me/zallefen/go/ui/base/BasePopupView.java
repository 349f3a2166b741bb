package me.zallefen.go.ui.base;

import android.view.View;
import android.view.animation.Animation;

import me.zallefen.go.state.ForegroundState;
import razerdp.basepopup.BasePopupWindow;

public abstract class BasePopupView extends BasePopupWindow {
    private View rootView;

    protected BasePopupView() {
        super(null);
    }

    @Override
    public View onCreatePopupView() {
        rootView = createPopupById(getLayoutId());
        return rootView;
    }

    @Override
    protected Animation initShowAnimation() {
        return getDefaultScaleAnimation();
    }

    @Override
    public View initAnimaView() {
        // rootView is set only in onCreatePopupView(), so calling initAnimaView() before it throws NullPointerException.
        return rootView.findViewById(getContentId());
    }

    @Override
    public void showPopupWindow() {
        // Deferred until an activity window has gained focus
        if (ForegroundState.foreground) {
            performShow();
        } else {
            ForegroundState.register(this);
        }
    }

    /**
     * Calls super.showPopupWindow() first, then initViews(), on every run.
     */
    public void performShow() {
        super.showPopupWindow();
        initViews();
    }

    protected abstract int getLayoutId();

    protected abstract int getContentId();

    protected abstract void initViews();
}
