package org.velreren.android.qisheng.util;

public class SystemTools {
    /**
     * True for a string with at least one character that is not white space.
     */
    public static boolean isAvailableString(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * -1 where the text is no int.
     */
    public static int checkInteger(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * -1 where the text is no long.
     */
    public static long checkLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
