/*
 * Copies stubs/server into a temporary directory, writes known bytes as the served agent jar,
 * serves the directory on loopback, points Fabric metadata at it and forces os.arch to amd64. Each
 * test builds launcher directories under its own home TempDir, runs Main.installAll and joins,
 * then inspects the files written. The main helper subclasses Main so the close-launcher prompt is
 * answered without a dialog.
 */
package gg.garmevex.mcup.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;

import gg.garmevex.mcup.installer.Launcher;
import gg.garmevex.mcup.installer.LauncherType;
import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.model.SubchannelInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import mjson.Json;
import net.fabricmc.installer.launcher.NativesHelper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Installs through Main against stubs/server, served on a free port. */
class InstallTest {
    /**
     * These bytes are written as the served mcup.jar, so vanillaInstall can compare the downloaded
     * copy byte for byte.
     */
    private static final byte[] AGENT = "served agent".getBytes(StandardCharsets.UTF_8);
    /**
     * Matches the config below: install name "garmevex", loader "0.16.5" and game version
     * "1.21.1".
     */
    private static final String VERSION_ID = "garmevex-0.16.5-1.21.1";
    /**
     * Saved at class load so stop() can restore it.
     */
    private static final String ARCH = System.getProperty("os.arch");
    private static HttpServer server;
    private static String base;
    private static AgentConfig config;

    @TempDir
    static Path served;
    @TempDir
    Path home;

    @BeforeAll
    static void serve() throws IOException {
        Path stubs = Path.of("stubs/server").toAbsolutePath();
        try (Stream<Path> files = Files.walk(stubs)) {
            // Files.walk lists each directory before its contents, and copying a directory creates
            // an empty one, so parents exist before their files. The root maps onto served itself,
            // which already exists, and REPLACE_EXISTING lets that copy succeed.
            for (Path file : files.toList()) {
                Files.copy(file, served.resolve(stubs.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.write(served.resolve("updates/mcup.jar"), AGENT);
        server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served, SimpleFileServer.OutputLevel.NONE);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Points Fabric metadata at the fabric/ directory of this server.
        System.setProperty("mcup.fabricMetaOverride", base + "fabric/");
        // unsup supports x86_64 on every OS
        System.setProperty("os.arch", "amd64");
        // The unsup config names the pack.toml on this same server.
        config = new AgentConfig("garmevex", Optional.of("Garmevex Pack"), "1", new SubchannelInfo("1.21.1", "0.16.5",
                base + "updates/", "version=1\nsource=" + base + "pack/pack.toml\n", Optional.empty()), Optional.empty());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        System.setProperty("os.arch", ARCH);
    }

    private static Main main(boolean launcherClosed, Launcher... launchers) {
        // This constructor call also makes the subclass the instance returned by Main.running().
        Main main = new Main(config) {
            @Override
            public boolean checkLauncherIsntRunning() {
                return launcherClosed;
            }
        };
        main.setLaunchers(List.of(launchers));
        return main;
    }

    private Launcher vanilla() throws IOException {
        Path dir = Files.createDirectories(home.resolve(".minecraft"));
        Files.writeString(dir.resolve("launcher_profiles.json"), "{\"profiles\": {}}");
        return new Launcher(LauncherType.VANILLA, dir);
    }

    private Launcher prism() throws IOException {
        // createDirectories returns the instances path, and getParent gives the launcher root
        // above it.
        Path dir = Files.createDirectories(home.resolve("PrismLauncher/instances")).getParent();
        // Points Prism's metadata at the prism/ directory of the local server.
        Files.writeString(dir.resolve("prismlauncher.cfg"), "MetaURLOverride=" + base + "prism/\n");
        return new Launcher(LauncherType.PRISM, dir);
    }

    private static Json readJson(Path file) throws IOException {
        return Json.read(Files.readString(file));
    }

    @Test
    void vanillaInstall() throws IOException {
        Path dir = vanilla().path();
        main(true, new Launcher(LauncherType.VANILLA, dir)).installAll().join();

        // The mods folder, agent jar and unsup.ini are expected under garmevex-reserved/<install
        // name> inside the launcher directory.
        Path reserved = dir.resolve("garmevex-reserved/garmevex");
        Json version = readJson(dir.resolve("versions/" + VERSION_ID + "/" + VERSION_ID + ".json"));
        assertEquals(VERSION_ID, version.at("id").asString());
        List<Object> jvmArgs = version.at("arguments").at("jvm").asList();
        assertTrue(jvmArgs.contains("-Dfabric.modsFolder=" + reserved.resolve("mods").toAbsolutePath()), jvmArgs::toString);
        String agentPrefix = "-javaagent:" + reserved.resolve("mcup.jar") + "=";
        // Finds the JVM argument that loads the agent jar. The text after "=" is the base64 agent
        // config.
        String agentArg = jvmArgs.stream().map(String::valueOf).filter(a -> a.startsWith(agentPrefix)).findFirst().orElseThrow();
        AgentConfig agentConfig = AgentConfig.parseB64(agentArg.substring(agentPrefix.length()));
        assertEquals(config.subchannelInfo(), agentConfig.subchannelInfo());
        assertEquals("garmevex", agentConfig.installName());

        Json profile = readJson(dir.resolve("launcher_profiles.json")).at("profiles").at("garmevex");
        assertEquals(VERSION_ID, profile.at("lastVersionId").asString());
        assertEquals("Garmevex Pack", profile.at("name").asString());
        // The written unsup.ini must end with a flavors section for the normalised OS id.
        assertTrue(Files.readString(reserved.resolve("unsup.ini"))
                .endsWith("\n[flavors]\nplatform=" + NativesHelper.getNormalisedOsId() + "\n"));
        // Checks that the agent was downloaded from the server rather than taken from elsewhere.
        assertArrayEquals(AGENT, Files.readAllBytes(reserved.resolve("mcup.jar")));
    }

    @Test
    void prismInstall() throws IOException {
        Path dir = prism().path();
        main(true, new Launcher(LauncherType.PRISM, dir)).installAll().join();

        Path instance = dir.resolve("instances/garmevex");
        List<Json> components = readJson(instance.resolve("mmc-pack.json")).at("components").asJsonList();
        // Checks the component order as well as the uids.
        assertEquals(List.of("net.minecraft", "org.lwjgl3", "net.fabricmc.fabric-loader", "net.fabricmc.intermediary",
                "gg.garmevex.mcup"), components.stream().map(c -> c.at("uid").asString()).toList());
        // Only the first four components have their versions checked.
        assertEquals(List.of("1.21.1", "3.3.3", "0.16.5", "1.21.1"),
                components.stream().limit(4).map(c -> c.at("version").asString()).toList());

        Json agent = readJson(instance.resolve("patches/gg.garmevex.mcup.json")).at("+agents").at(0);
        // The agent config must point its working directory at the instance's .minecraft folder.
        assertEquals(Optional.of(instance.resolve(".minecraft").toString()),
                AgentConfig.parseB64(agent.at("argument").asString()).workingDir());
        assertTrue(Files.readAllLines(instance.resolve("instance.cfg")).contains("name=Garmevex Pack"));
        assertTrue(Files.isRegularFile(dir.resolve("icons/Garmevex.png")));
    }

    @Test
    void oneMainFillsTwoLaunchers() throws IOException {
        Launcher vanilla = vanilla();
        Launcher prism = prism();
        // Both launchers are installed through one chain from a single Main.
        main(true, vanilla, prism).installAll().join();

        assertTrue(Files.isRegularFile(vanilla.path().resolve("versions/" + VERSION_ID + "/" + VERSION_ID + ".json")));
        assertTrue(Files.isRegularFile(prism.path().resolve("instances/garmevex/mmc-pack.json")));
    }

    @Test
    void cancelAtTheLauncherPromptWritesNothing() throws IOException {
        Launcher vanilla = vanilla();
        // Declining the prompt cancels the chain, and join wraps that cancellation in a
        // CompletionException.
        var failure = assertThrows(CompletionException.class, () -> main(false, vanilla).installAll().join());

        assertInstanceOf(CancellationException.class, failure.getCause());
        // Neither a versions directory nor a profile change may be left behind.
        assertFalse(Files.exists(vanilla.path().resolve("versions")));
        assertEquals("{\"profiles\": {}}", Files.readString(vanilla.path().resolve("launcher_profiles.json")));
    }
}
