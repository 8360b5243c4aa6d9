/*
 * Integration test that serves stubs/server/updates over loopback HTTP, copies the packaged jars
 * into a shared temporary agent directory, and runs stubs/game/Game.java in a new JVM with
 * mcup.jar attached as a -javaagent. Each test passes its own agent argument and checks the exit
 * code and combined output. The first test also checks the mcup.log file written in the game
 * directory. It needs target/mcup.jar and target/classes/unsup/jar to exist, so packaging must run
 * first.
 */
package gg.garmevex.mcup.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.model.SubchannelInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the game stand-in with the packaged jar as its agent, the way the launcher does. */
class AgentIT {
    private static HttpServer server;
    /**
     * The static directory is shared by all tests, while gameDir is fresh for each test.
     */
    @TempDir
    static Path agentDir;
    @TempDir
    Path gameDir;

    @BeforeAll
    static void setUp() throws IOException {
        // Port 0 lets the system choose a free port. Tests read it back through getAddress().
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                Path.of("stubs/server/updates").toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
        Files.copy(Path.of("target/mcup.jar"), agentDir.resolve("mcup.jar"));
        // The unsup jar is placed as unsup.jar next to mcup.jar in the agent directory.
        Files.copy(Path.of("target/classes/unsup/jar"), agentDir.resolve("unsup.jar"));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private record Run(int exitCode, String output) {
    }

    private Run startGame(String agentArgument) throws IOException, InterruptedException {
        // Writes the unsup.ini file into the game's working directory before launch.
        Files.writeString(gameDir.resolve("unsup.ini"), "source=http://localhost/pack.toml\n[flavors]\nplatform=linux-x86_64\n");
        // Uses the java binary of the running JDK and launches the game as a single source file.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + agentDir.resolve("mcup.jar") + "=" + agentArgument,
                Path.of("stubs/game/Game.java").toAbsolutePath().toString())
                .directory(gameDir.toFile())
                .redirectErrorStream(true)
                .start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        String output = new String(game.getInputStream().readAllBytes());
        return new Run(game.waitFor(), output);
    }

    @Test
    void upToDateAgentRunsUnsupThenTheGame() throws Exception {
        // The update prefix points at this test's server port.
        var info = new SubchannelInfo("1.21.1", "0.16.5", "http://localhost:" + server.getAddress().getPort() + "/",
                "source=http://localhost/pack.toml\n", Optional.empty());
        // withWorkingDir ties the agent's work to this test's temporary game directory.
        var config = new AgentConfig("garmevex", Optional.empty(), "1", info, Optional.empty()).withWorkingDir(gameDir);

        Run run = startGame(config.toBase64());

        assertEquals(0, run.exitCode(), run.output());
        int unsup = run.output().indexOf("unsup stand-in: would sync the pack at http://localhost/pack.toml");
        int game = run.output().indexOf("game stand-in: started in " + gameDir);
        // Both lines must appear, and unsup's line must come before the game's line.
        assertTrue(unsup >= 0 && game > unsup, run.output());
        String log = Files.readString(gameDir.resolve("mcup.log"));
        assertTrue(log.contains("Successfully run unsup") && log.contains("game stand-in: started"), log);
    }

    @Test
    void argumentThatIsNoConfigStopsTheGame() throws Exception {
        Run run = startGame("not-a-config");

        // An undecodable argument must end the process with status 1 before the game prints
        // anything.
        assertEquals(1, run.exitCode(), run.output());
        assertFalse(run.output().contains("game stand-in"), run.output());
    }
}
