/*
 * Runs before the game's own main method. It first copies stdout and stderr into mcup.log, then
 * decodes its config from the agent argument and asks the update metadata for the latest
 * subchannel. If that name differs from the installed one, it starts a copied updater jar with a
 * rebuilt config and ends the JVM. Otherwise it runs unsup.jar as a child process, waits for it,
 * and returns so the game starts. Remote lookups run on a virtual-thread executor that is closed
 * before premain returns.
 */
package gg.garmevex.mcup.agent;

import gg.garmevex.mcup.installer.Launcher;
import gg.garmevex.mcup.installer.LauncherHandler;
import gg.garmevex.mcup.meta.UpdateMeta;
import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.model.SubchannelInfo;
import gg.garmevex.mcup.util.DualOutputStream;
import gg.garmevex.mcup.util.JsonUtil;
import gg.garmevex.mcup.util.SelfJarUtil;
import gg.garmevex.mcup.util.Verifier;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Agent {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCUP Agent");

    public static void premain(String agentArgs) {
        // let's get the logger setup as early as possible
        Path log = Path.of("mcup.log");
        try {
            // left open: the game keeps writing through these streams after premain returns
            var logOut = Files.newOutputStream(log);
            // Both replacement streams write to one file stream, so stdout and stderr lines land
            // in mcup.log in the order they are written.
            System.setOut(new PrintStream(new DualOutputStream(System.out, logOut)));
            System.setErr(new PrintStream(new DualOutputStream(System.err, logOut)));

            AgentConfig config;
            try {
                // A parse failure ends the JVM with status 1, which keeps it apart from status 2
                // used for I/O failures below.
                config = AgentConfig.parseB64(agentArgs);
            } catch(JsonUtil.JsonParseException e) {
                LOGGER.error("Updater could not run. Please re-run the Garmevex installer.", e);
                LOGGER.error("Updater could not run. Please re-run the Garmevex installer.");
                System.exit(1);
                // Needed because javac does not treat System.exit as ending the method; without
                // it, config would not be definitely assigned.
                return;
            }

            LOGGER.info("MCUp Agent starting");
            LOGGER.debug("MCUP config:\n{}", config);
            // ExecutorService.close waits for submitted tasks, so no lookup started here outlives
            // premain.
            try(var executor = Executors.newVirtualThreadPerTaskExecutor()) {
                Optional<Verifier> verifier = config.subchannelInfo().publicKey().map(Verifier::create);

                UpdateMeta updateMeta = new UpdateMeta(config, executor);

                //Now let's see if we need to update.
                try {
                    LOGGER.debug("Going to get latest subchannel name");
                    // join blocks premain until the lookup finishes; a failed future throws
                    // CompletionException, which the catch below handles.
                    String latestSubchannelName = updateMeta.getLatestSubchannel().join();
                    // Only the names are compared, so any difference triggers an update, not just
                    // a newer subchannel.
                    if(!latestSubchannelName.equals(config.subchannelName())) {
                        LOGGER.info(
                                "Latest subchannel ({}) does not match installed ({}), so let's update",
                                latestSubchannelName,
                                config.subchannelName()
                        );

                        SubchannelInfo newSubchannelInfo = updateMeta.getSubchannelInfo(
                                latestSubchannelName,
                                verifier
                        ).join();

                        // Keeps the install names and working directory and replaces only the
                        // subchannel name and info; the updater receives it as Base64.
                        AgentConfig newAgentConfig = new AgentConfig(
                                config.installName(),
                                config.installDisplayName(),
                                latestSubchannelName,
                                newSubchannelInfo,
                                config.workingDir()
                        );

                        // Launchers are looked up in the JVM's current directory.
                        List<Launcher> launchers = LauncherHandler.getLaunchersForDirectory(Path.of(System.getProperty("user.dir")));

                        LOGGER.info(
                                "Going to run the updater to update from subchannel {} to {}",
                                config.subchannelName(),
                                latestSubchannelName
                        );

                        File updaterLog = Path.of("mcup-updater.log").toFile();

                        // The updater is a separate process with both streams going to
                        // mcup-updater.log; exiting right after start keeps the game from
                        // launching on the old subchannel.
                        SelfJarUtil.copyAndRunSelf(
                                "mcup-updater.jar",
                                "--launchers", Launcher.toString(launchers),
                                "--agent-config", newAgentConfig.toBase64(),
                                "--update"
                        )
                                .redirectError(updaterLog)
                                .redirectOutput(updaterLog)
                                .start();

                        //The updater runs on its own and logs to its own file, so we don't wait for it.
                        System.exit(0);
                    }
                } catch(Exception e) {
                    // Any failure in the check or in starting the updater lands here, including a
                    // CompletionException from either join.
                    LOGGER.error("Couldn't get latest subchannel, quitting", e);
                    System.exit(0);
                }
                LOGGER.info("Going to run unsup");
                LOGGER.info("=".repeat(40));

                try {
                    // unsup.jar is expected in the same folder as the running agent jar.
                    Path selfDir = SelfJarUtil.getThisJarPath().getParent();
                    Path unsupJar = selfDir.resolve("unsup.jar");
                    // Runs unsup with the single argument "client" and no extra JVM options.
                    // INHERIT uses the JVM's native console handles, not the replaced System.out,
                    // so unsup's output reaches the console but not mcup.log.
                    Process unsupProcess = SelfJarUtil.runJarBuilder(
                            unsupJar,
                            List.of(),
                            "client"
                    )
                            .directory(
                                    config.workingDir()
                                            .map(Path::of)
                                            .orElse(selfDir)
                                            .toFile()
                            )
                            .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                            .redirectError(ProcessBuilder.Redirect.INHERIT)
                            .start();

                    // A nonzero exit code becomes an exception so one catch handles both a failed
                    // launch and a failed run.
                    int unsupRes = unsupProcess.waitFor();
                    if(unsupRes != 0) {
                        throw new RuntimeException("Failed to run unsup jar, exit code: " + unsupRes);
                    }
                    LOGGER.info("=".repeat(40));
                    LOGGER.info("Successfully run unsup, handing over control to game");
                } catch(Exception e) {
                    LOGGER.info("=".repeat(40));
                    LOGGER.error("Couldn't run unsup, quitting", e);
                    System.exit(0);
                }
            }


        } catch(IOException e) {
            LOGGER.error("Updater could not run. Please re-run the Garmevex installer.", e);
            LOGGER.error("Updater could not run. Please re-run the Garmevex installer.");
            System.exit(2);
        }
    }

}
