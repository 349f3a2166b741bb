package me.zallefen.go.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * What the device tells of where it is: the network's mobile country code, the locale and the
 * time zone.
 */
public class DeviceUtils {
    private static final java.util.List<String> CHINA_ZONES =
            Arrays.asList("Asia/Shanghai", "Asia/Chongqing", "Asia/Harbin", "Asia/Urumqi", "PRC");

    /**
     * The mobile country code of the network, such as "460", or "" when there is none.
     */
    public static String getMccMnc(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        if (operator == null || operator.length() < 3) {
            return "";
        }
        return operator.substring(0, 3);
    }

    /**
     * Language and country, such as "zh-CN".
     */
    public static String getLocaleTag(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static boolean isInChina(Context context) {
        return CHINA_ZONES.contains(TimeZone.getDefault().getID());
    }
}
