package me.zallefen.go.state;

import java.util.ArrayList;
import java.util.List;

import me.zallefen.go.ui.base.BasePopupView;

/**
 * Popups asked to show while no activity window has focus wait here until one has.
 */
public class ForegroundState {
    public static boolean foreground = false;
    private static final List<BasePopupView> pending = new ArrayList<>();

    public static void register(BasePopupView popup) {
        pending.add(popup);
    }

    public static void notifyForeground() {
        List<BasePopupView> popups = new ArrayList<>(pending);
        pending.clear();
        for (BasePopupView popup : popups) {
            popup.performShow();
        }
    }
}
