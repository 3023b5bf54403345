package com.lanronor.chuecamobile.utils;

import android.content.Context;

/**
 * Small shared helpers.
 */
public class Utils {

    private static final String SPECIAL = "[]\\`_^{|}";

    /**
     * Whether the text is a valid IRC nickname (RFC 2812): a letter or special character first,
     * then letters, digits, special characters or '-'.
     */
    public static boolean isUserNameValid(Context ctx, String nick) {
        for (int i = 0; i < nick.length(); i++) {
            char c = nick.charAt(i);
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean special = SPECIAL.indexOf(c) >= 0;
            boolean rest = (c >= '0' && c <= '9') || c == '-';
            if (!(letter || special || (i > 0 && rest))) {
                return false;
            }
        }
        return true;
    }
}
