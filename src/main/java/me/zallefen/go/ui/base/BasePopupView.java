package me.zallefen.go.ui.base;

import android.view.View;
import android.view.animation.Animation;

import me.zallefen.go.state.ForegroundState;
import razerdp.basepopup.e;

public abstract class BasePopupView extends e {
    private View rootView;

    protected BasePopupView() {
        super(null);
    }

    @Override
    public View a() {
        rootView = c(getLayoutId());
        return rootView;
    }

    @Override
    protected Animation e() {
        return u();
    }

    @Override
    public View f() {
        // rootView is set only in a(), so calling f() before a() throws NullPointerException.
        return rootView.findViewById(getContentId());
    }

    @Override
    public void g() {
        // Deferred until an activity window has gained focus
        if (ForegroundState.foreground) {
            performDismiss();
        } else {
            ForegroundState.register(this);
        }
    }

    /**
     * Calls super.g() first, then initViews(), on every run.
     */
    public void performDismiss() {
        super.g();
        initViews();
    }

    protected abstract int getLayoutId();

    protected abstract int getContentId();

    protected abstract void initViews();
}
