/*
 * Picks the current operating system once, at class load, from the os.name property.
 */
package gg.garmevex.mcup.util;

import java.util.Locale;

public enum OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX;

    /**
     * A missing property reads as "", which matches neither check and falls through to LINUX.
     */
    public static final OperatingSystem CURRENT = fromName(System.getProperty("os.name", ""));

    private static OperatingSystem fromName(String osName) {
        // Locale.ROOT keeps lowercasing independent of the user's locale. "win" is checked before
        // "mac", and any other name counts as LINUX.
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return WINDOWS;
        }
        return name.contains("mac") ? MACOS : LINUX;
    }
}
