/*
 * Turns byte counts and byte rates into short text using 1024-based units, and checks e-mail
 * syntax with Android's pattern.
 */
package me.zallefen.go.f;

import android.util.Patterns;

import java.util.Locale;

public class Formats {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String formatSpeed(double bytesPerSecond) {
        return format(bytesPerSecond) + "/s";
    }

    public static String formatTraffic(long bytes) {
        return format(bytes);
    }

    private static String format(double value) {
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB. So 1536 gives "1.5 KB",
        // 900 gives "900 B", and 5 TB stays in GB as "5120.0 GB".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return unit == 0 ? String.format(Locale.US, "%.0f %s", value, UNITS[unit])
                : String.format(Locale.US, "%.1f %s", value, UNITS[unit]);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
