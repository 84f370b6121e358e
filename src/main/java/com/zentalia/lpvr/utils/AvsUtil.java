package com.zentalia.lpvr.utils;

import com.zentalia.log.LogUtil;

public class AvsUtil {
    /** Logcat drops what passes about 4000 characters, so long text goes out in pieces. */
    private static final int CHUNK = 3000;

    public static void printLongLog(String tag, String text) {
        if (text == null) {
            LogUtil.debug(tag, "null");
            return;
        }
        for (int i = 0; i < text.length(); i += CHUNK) {
            LogUtil.debug(tag, text.substring(i, Math.min(text.length(), i + CHUNK)));
        }
        if (text.isEmpty()) LogUtil.debug(tag, text);
    }
}
