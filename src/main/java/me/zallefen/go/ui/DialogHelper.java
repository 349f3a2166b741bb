package me.zallefen.go.ui;

import android.app.Activity;
import android.app.Dialog;

public class DialogHelper {
    /**
     * Shows a dialog of the given layout that the user cannot cancel, and returns it.
     */
    public static Dialog create(Activity activity, int layoutResId) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(layoutResId);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
