/*
 * Shows a centred progress popup, built on the razerdp BasePopupWindow class, whose text reads the
 * last reported percentage. The base class calls onCreatePopupView to build the view, which
 * captures the text field, so setProgress needs that view to exist first. Reaching exactly 100
 * schedules a dismissal half a second later on a Handler bound to the calling thread's looper.
 */
package me.zallefen.go.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import me.zallefen.global.R;

import razerdp.basepopup.BasePopupWindow;

public class ConnectPopup extends BasePopupWindow {
    private Activity activity;
    private TextView progressText;

    public ConnectPopup(Activity act) {
        super(act);
        activity = act;
    }
    @Override
    public View onCreatePopupView() {
        View view = createPopupById(R.layout.popup_connect);

        progressText = view.findViewById(R.id.progress_txt);

        return view;
    }

    public void show() {
        setPopupGravity(Gravity.CENTER);
        // Touches outside the popup do not dismiss it.
        setDismissWhenTouchOutside(false);
        showPopupWindow();
    }

    private void scheduleDismiss() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 500);
    }

    public void setProgress(int progress) {
        progressText.setText(progress + "%");
        // Only exactly 100 calls scheduleDismiss, which runs dismiss() after 500 ms. Any other value,
        // including above 100, only updates the text.
        if (progress == 100) {
            scheduleDismiss();
        }
    }
}
