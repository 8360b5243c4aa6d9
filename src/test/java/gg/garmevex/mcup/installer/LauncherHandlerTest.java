/*
 * Checks launcher discovery under a temporary home directory, discovery from an instance's game
 * directory, and that a launcher list survives a round trip through its command-line string.
 */
package gg.garmevex.mcup.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherHandlerTest {
    @TempDir
    Path home;

    @Test
    void findsTheLaunchersInTheUserHome() throws IOException {
        Path vanilla = Files.createDirectories(home.resolve(".minecraft"));
        Files.writeString(vanilla.resolve("launcher_profiles.json"), "{\"profiles\": {}}");
        // Uses the .local/share location for Prism under the temporary home.
        Path prism = Files.createDirectories(home.resolve(".local/share/PrismLauncher/instances")).getParent();
        String userHome = System.getProperty("user.home");
        // user.home is redirected only inside the try block and restored in finally. The assertion
        // also fixes the order: vanilla before Prism.
        System.setProperty("user.home", home.toString());
        try {
            assertEquals(List.of(new Launcher(LauncherType.VANILLA, vanilla), new Launcher(LauncherType.PRISM, prism)),
                    LauncherHandler.getLaunchers());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void gameDirOfAnInstanceLeadsToItsPrismLauncher() throws IOException {
        Path prism = home.resolve("PrismLauncher");
        // The game directory is nested three levels below the Prism root.
        Path gameDir = Files.createDirectories(prism.resolve("instances/pack/.minecraft"));

        assertEquals(List.of(new Launcher(LauncherType.PRISM, prism)), LauncherHandler.getLaunchersForDirectory(gameDir));
    }

    @Test
    void launcherListSurvivesTheCommandLine() {
        var launchers = List.of(new Launcher(LauncherType.XBOX, home.resolve("a")),
                new Launcher(LauncherType.PRISM, home.resolve("b c")));

        // One path contains a space, so the round trip must keep it as a single entry.
        assertEquals(launchers, Launcher.parseString(Launcher.toString(launchers)));
    }
}
