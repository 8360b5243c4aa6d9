/*
 * Stand-in for NativesHelper of Fabric's installer, which no registry serves:
 * only the member MCUp calls, the normalised "<os>-<arch>" id of this machine.
 */
package net.fabricmc.installer.launcher;

import java.util.Locale;

public final class NativesHelper {
    public static String getNormalisedOsId() {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String os = osName.contains("win") ? "windows" : osName.contains("mac") ? "macos" : "linux";
        String arch = System.getProperty("os.arch", "");
        arch = switch (arch) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "aarch64";
            default -> arch;
        };
        return os + "-" + arch;
    }
}
