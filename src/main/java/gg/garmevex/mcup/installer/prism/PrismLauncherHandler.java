/*
 * Supplies Prism Launcher's display name, its config file name and its usual data directories on
 * Windows, macOS and Linux, while detection and installation are left to the shared Prism-like
 * handler; these paths are only candidates, and getLaunchers keeps the ones that contain an
 * instances directory.
 */
package gg.garmevex.mcup.installer.prism;

import gg.garmevex.mcup.util.OperatingSystem;

import java.nio.file.Path;
import java.util.stream.Stream;

/*
  Most of the shared Prismlike stuff is in AbstractPrismlikeLauncherHandler;
  this here contains where Prism Launcher keeps its data on each OS.
 */
public class PrismLauncherHandler extends AbstractPrismlikeLauncherHandler {
    public PrismLauncherHandler() {
        super("Prism Launcher", "prismlauncher.cfg");
    }

    public Stream<Path> potentialLauncherPaths() {
        // When user.home is unset this falls back to the working directory.
        final Path home = Path.of(System.getProperty("user.home", "."));

        return switch (OperatingSystem.CURRENT) {
            case WINDOWS -> {
                final Path scoopPrism = home.resolve("scoop")
                    .resolve("persist")
                    .resolve("prismlauncher");

                // When APPDATA is unset only the scoop persist folder is offered; otherwise the
                // APPDATA folder comes first, which also puts it first in the launcher list.
                final String appData = System.getenv("APPDATA");
                if (appData != null) {
                    final Path appdataPrism = Path.of(appData, "PrismLauncher");
                    yield Stream.of(appdataPrism, scoopPrism);
                } else {
                    yield Stream.of(scoopPrism);
                }

            }
            case MACOS -> {
                final Path applicationSupportPrism = home.resolve("Library")
                    .resolve("Application Support")
                    .resolve("PrismLauncher");
                yield Stream.of(applicationSupportPrism);
            }
            case LINUX -> {
                final Path localSharePrism = home.resolve(".local")
                    .resolve("share")
                    .resolve("PrismLauncher");
                // This second path covers the Flatpak layout, where the data lives under the app's
                // id in ~/.var/app.
                final Path flatpakPrism = home.resolve(".var")
                    .resolve("app")
                    .resolve("org.prismlauncher.PrismLauncher")
                    .resolve("data")
                    .resolve("PrismLauncher");
                yield Stream.of(localSharePrism, flatpakPrism);
            }
        };

    }
}
