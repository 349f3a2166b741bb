package me.zallefen.go.image;

import android.content.Context;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Flags are drawables named flag_ and the country name in lower case with spaces as underscores,
 * such as flag_united_states; names without one get flag_default.
 */
public class CountryFlagLoader {
    public static void loadFlag(Context context, String country, ImageView imageView) {
        String name = "flag_" + String.valueOf(country).toLowerCase(Locale.US).replace(' ', '_');
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) {
            resId = context.getResources().getIdentifier("flag_default", "drawable", context.getPackageName());
        }
        imageView.setImageResource(resId);
    }
}
