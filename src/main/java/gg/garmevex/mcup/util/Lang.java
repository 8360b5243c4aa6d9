/*
 * Looks up messages in the lang/mcup bundle, loaded once for the default locale.
 */
package gg.garmevex.mcup.util;

import java.util.Optional;
import java.util.ResourceBundle;

public final class Lang {
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("lang/mcup");

    public static String get(String key, Object... args) {
        // A missing key is returned as the text itself, still run through formatted, so get("a.b")
        // gives a.b.
        return (BUNDLE.containsKey(key) ?
            BUNDLE.getString(key) :
            key)
            .formatted(args);
    }

    public static boolean has(String key) {
        return BUNDLE.containsKey(key);
    }

    public static Optional<String> maybeGet(String key, Object... args) {
        return BUNDLE.containsKey(key) ? Optional.of(get(key, args)) : Optional.empty();
    }
}
