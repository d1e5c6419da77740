/*
 * Builds log tags rooted at "Tauri", joining any extra segments with slashes.
 */
package com.belnenex.client;

import android.text.TextUtils;

public final class Logger {
    private static final String ROOT = "Tauri";

    public static final class Companion {
        public static String buildTag(String... tags) {
            // No tags gives "Tauri"; ("ipc", "web") gives "Tauri/ipc/web".
            return tags.length == 0 ? Logger.ROOT : Logger.ROOT + '/' + TextUtils.join("/", tags);
        }
    }
}
