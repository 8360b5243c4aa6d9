/*
 * Defines how each launcher kind lists its candidate data directories, tells whether one really
 * holds that launcher, and installs into it; the static helpers find launchers either by scanning
 * every kind's candidates or by searching upward from a given directory.
 */
package gg.garmevex.mcup.installer;

import gg.garmevex.mcup.model.AgentConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface LauncherHandler {
    /**
     * Returns paths that are likely to contain launcher
     *
     * @return possible launcher paths for current OS
     */
    Stream<Path> potentialLauncherPaths();

    boolean doesLauncherExistAt(Path potentialLauncherPath);

    CompletableFuture<Void> install(AgentConfig config, Path installPath, AppFramework controller);

    static List<Launcher> getLaunchers() {
        List<Launcher> res = new ArrayList<>();

        for (LauncherType launcherType : LauncherType.values()) {
            launcherType.handler.potentialLauncherPaths()
                .filter(launcherType.handler::doesLauncherExistAt)
                .map(path -> new Launcher(launcherType, path))
                .forEach(res::add);
        }

        return res;
    }

    static List<Launcher> getLaunchersForDirectory(Path directory) {
        return getLaunchersForDirectory(directory, new ArrayList<>());
    }

    /**
     * Tests the directory against every launcher kind and, only when nothing matched, retries on
     * its parent, so for /a/b/c with a launcher at /a it checks c, then b, then a and returns that
     * match; reaching the filesystem root without a match returns an empty list.
     */
    private static List<Launcher> getLaunchersForDirectory(Path directory, List<Launcher> accum) {
        for (LauncherType launcherType : LauncherType.values()) {
            if (launcherType.handler.doesLauncherExistAt(directory)) {
                accum.add(new Launcher(launcherType, directory));
            }
        }

        if (accum.isEmpty()) {
            Path parent = directory.getParent();
            if (parent != null) {
                getLaunchersForDirectory(parent, accum);
            }
        }

        return accum;
    }

}
