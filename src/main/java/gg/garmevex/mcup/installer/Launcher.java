/*
 * Pairs a launcher kind with its data directory, and turns lists of such pairs into one string
 * joined by the platform path separator and back again.
 */
package gg.garmevex.mcup.installer;

import gg.garmevex.mcup.util.Lang;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * A launcher found on this machine.
 *
 * @param launcherType Enum type of the launcher
 * @param path         Path to launcher's data dir
 */
public record Launcher(LauncherType launcherType, Path path) {
    /**
     * Reads the split parts two at a time, type name then path, so "VANILLA" and
     * "/home/u/.minecraft" joined by ':' give one launcher; an unpaired last part is dropped, an
     * empty string gives an empty list, and an unknown type name makes valueOf throw.
     */
    public static List<Launcher> parseString(String value) {
        String[] splits = value.split(File.pathSeparator);
        var result = new ArrayList<Launcher>();

        for (var i = 0; i < splits.length - 1; i++) {
            LauncherType type = LauncherType.valueOf(splits[i++].toUpperCase(Locale.ROOT));
            Path path = Path.of(splits[i]);

            result.add(new Launcher(type, path));
        }

        return result;
    }

    public static String toString(List<Launcher> launchers) {
        return launchers.stream()
            .map(l -> l.launcherType.name() + File.pathSeparator + l.path.toString())
            .collect(Collectors.joining(File.pathSeparator));
    }

    public String toString() {
        return Lang.get("launcher.installedat", launcherType.friendlyName(), path);
    }

    public String toShortString() {
        return launcherType.friendlyName();
    }
}
