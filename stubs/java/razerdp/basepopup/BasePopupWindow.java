// Stand-in for the BasePopup library (razerdp.basepopup), which no registry serves: a PopupWindow
// over the activity's window, with a show animation.
package razerdp.basepopup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

public abstract class BasePopupWindow {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private int gravity = Gravity.CENTER;

    /**
     * The content is built here (onCreatePopupView) only when context is non-null; a popup made
     * with a null context cannot be shown.
     */
    public BasePopupWindow(Context context) {
        this.context = context;
        if (context != null) {
            contentView = onCreatePopupView();
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background is needed for touches outside to reach the window.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
        }
    }

    public abstract View onCreatePopupView();

    public View createPopupById(int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    protected Animation initShowAnimation() {
        return null;
    }

    /**
     * Grows the view from nothing to full size around its centre.
     */
    protected Animation getDefaultScaleAnimation() {
        Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        return animation;
    }

    public View initAnimaView() {
        return contentView;
    }

    public void showPopupWindow() {
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        popupWindow.showAtLocation(((Activity) c).getWindow().getDecorView(), gravity, 0, 0);
        Animation animation = initShowAnimation();
        View animaView = initAnimaView();
        if (animation != null && animaView != null) {
            animaView.startAnimation(animation);
        }
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setPopupGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * When false, neither touches outside nor Back close the popup.
     */
    public void setDismissWhenTouchOutside(boolean dismiss) {
        popupWindow.setOutsideTouchable(dismiss);
        popupWindow.setFocusable(dismiss);
    }
}
