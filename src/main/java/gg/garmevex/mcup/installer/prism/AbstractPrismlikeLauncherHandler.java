/*
 * Installs an agent-loaded instance into a Prism-like launcher, while subclasses supply the
 * launcher name, its config file name and its candidate data directories. install runs on the
 * app's executor as one progress task of seven steps: a launcher-close step, copying the MCUp
 * agent and writing its patch, copying unsup with its license and config, reading an optional meta
 * URL override, fetching the component list, writing mmc-pack.json, and setting up the icon and
 * instance.cfg. The override must be read before the fetch that uses it. An exception escaping any
 * step completes the returned future exceptionally and skips the remaining steps.
 */
package gg.garmevex.mcup.installer.prism;

import gg.garmevex.mcup.installer.AppFramework;
import gg.garmevex.mcup.installer.LauncherHandler;
import gg.garmevex.mcup.installer.UnsupInstaller;
import gg.garmevex.mcup.meta.PrismMeta;
import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.model.PrismMetaInfo;
import gg.garmevex.mcup.util.DownloadUtil;
import gg.garmevex.mcup.util.IconUtil;
import gg.garmevex.mcup.util.Verifier;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import mjson.Json;

/*
  Shared installation logic for Prism-like launchers.
  Subclasses supply where the launcher keeps its data on the filesystem.
 */
public abstract class AbstractPrismlikeLauncherHandler implements LauncherHandler {
    /**
     * This subdirectory both marks a directory as a launcher home in doesLauncherExistAt and holds
     * each installed instance.
     */
    public static final String INSTANCES_DIR_PATH = "instances";

    private static final String RESERVED_PATH = "garmevex-reserved";

    private final String launcherName;
    /**
     * File name, relative to the launcher directory, of the config that is scanned for
     * MetaURLOverride.
     */
    private final String launcherCfgFilename;

    public AbstractPrismlikeLauncherHandler(String launcherName, String launcherCfgFilename) {
        this.launcherName = launcherName;
        this.launcherCfgFilename = launcherCfgFilename;
    }

    public abstract Stream<Path> potentialLauncherPaths();

    /**
     * Both the directory and its instances subdirectory must be directories; Files.isDirectory
     * returns false for a missing path, so a missing path counts as no launcher.
     */
    public boolean doesLauncherExistAt(Path potentialPath) {
        return Files.isDirectory(potentialPath) && Files.isDirectory(potentialPath.resolve(INSTANCES_DIR_PATH));
    }

    @Override
    public CompletableFuture<Void> install(AgentConfig agentConfig, Path launcherPath, AppFramework app) {
        return CompletableFuture.runAsync(() -> {
            // expect(7) matches the seven child tasks started below; adding or removing a step
            // means changing this count as well.
            try (var tasks = app.start("installer.prism.task.installing").expect(7)) {
                // The empty block still opens and closes a task, so it counts as one of the seven
                // steps.
                try (var task = tasks.start("installer.prism.task.launcherclose", launcherName)) {

                }

                // This is present only when the subchannel has a public key, and it is passed on
                // to the agent download.
                final Optional<Verifier> verifier = agentConfig.subchannelInfo().publicKey().map(Verifier::create);

                // Each install lives in instances/<installName>, so reinstalling under the same
                // name writes over the files of the existing instance.
                final Path installPath = launcherPath.resolve(INSTANCES_DIR_PATH)
                    .resolve(agentConfig.installName());

                final Path librariesDirPath = installPath.resolve("libraries");
                final Path patchesDirPath = installPath.resolve("patches");
                final Path dotMinecraftPath = installPath.resolve(".minecraft");

                // Agent patch
                try (var task = tasks.start("installer.prism.task.mcup")) {
                    // Creating libraries also creates the instance directory itself, and the later
                    // mmc-pack.json and instance.cfg writes rely on it.
                    Files.createDirectories(librariesDirPath);

                    // We get the actual local path of the downloaded agent
                    final Path agentSrcPath = app.updateMeta().downloadAgent(verifier).join();

                    // And then we have to copy it to the location Prism expects:
                    final Path agentPath = librariesDirPath.resolve("mcup.jar");
                    // The name mcup.jar must match the MMC-filename that makeAgentPatchJson builds
                    // from the agent id "mcup"; the patch argument is the config, pointed at this
                    // instance's .minecraft, encoded as Base64.
                    Files.copy(agentSrcPath, agentPath, StandardCopyOption.REPLACE_EXISTING);

                    // Create & save the patch file that makes Prism load the agent:
                    final Json agentPatchJson = makeAgentPatchJson("gg.garmevex", "mcup",
                        "MCup", agentConfig.withWorkingDir(dotMinecraftPath)
                            .toBase64()
                    );
                    Files.createDirectories(patchesDirPath);
                    // The patch file name repeats the patch uid gg.garmevex.mcup, which is also
                    // the uid of the MCUp component placed in mmc-pack.json.
                    final Path agentPatchPath = patchesDirPath.resolve("gg.garmevex.mcup.json");
                    Files.writeString(agentPatchPath, agentPatchJson.toString());
                } catch (IOException e) {
                    // Only IOException is wrapped here; a failed download comes out of join as an
                    // unchecked exception and passes through unwrapped.
                    throw new RuntimeException("Failed to save MCUP agent", e);
                }

                // unsup agent
                try (var task = tasks.start("installer.prism.task.unsup")) {
                    // Like before, we get the source path, then store the agent in the directory
                    // the Prism-like launcher expects.

                    final Path unsupSrcPath = app.agentMeta().downloadUnsup().join();
                    final Path unsupPath = librariesDirPath.resolve("unsup.jar");
                    Files.copy(unsupSrcPath, unsupPath, StandardCopyOption.REPLACE_EXISTING);

                    // We also save the license and the unsup config file to the
                    // instance's .minecraft directory.
                    Files.createDirectories(dotMinecraftPath);
                    final Path unsupLicenseSrcPath = app.agentMeta().downloadUnsupLicense().join();
                    // The license and unsup.ini go in .minecraft, the same directory the agent
                    // config names as its working directory.
                    final Path unsupLicensePath = dotMinecraftPath.resolve("unsup_license.txt");
                    Files.copy(unsupLicenseSrcPath, unsupLicensePath, StandardCopyOption.REPLACE_EXISTING);

                    // and the default config file
                    final Path unsupIniPath = dotMinecraftPath.resolve("unsup.ini");
                    // A [flavors] section naming this platform is added to the subchannel's unsup
                    // config; on an unsupported platform this throws and the step fails.
                    final String unsupConfig = UnsupInstaller.addFlavors(agentConfig.subchannelInfo().unsupConfig());
                    Files.writeString(unsupIniPath, unsupConfig, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    // This catch takes every exception, so the platform error and download
                    // failures alike are wrapped with this message.
                    throw new RuntimeException("Failed to save unsup agent", e);
                }

                Optional<String> metaOverride;
                try (var task = tasks.start("installer.prism.task.metaurl")) {
                    // Check whether the launcher config overrides the meta server URL.
                    final Path launcherCfg = launcherPath.resolve(launcherCfgFilename);
                    try (Stream<String> lines = Files.lines(launcherCfg)) {
                        // Takes the first line that starts with MetaURLOverride= and keeps the
                        // rest of it, so MetaURLOverride=abc yields abc; with no such line the
                        // Optional is empty.
                        metaOverride = lines.filter(s -> s.startsWith("MetaURLOverride="))
                            .map(l -> l.substring("MetaURLOverride=".length()))
                            .findFirst();
                    } catch (IOException e) {
                        // A missing or unreadable launcher config counts as having no override, so
                        // makePrismMeta gets an empty Optional.
                        metaOverride = Optional.empty();
                    }
                }

                final Json mmcPackJson;

                // Version json and component install
                try (var task = tasks.start("installer.prism.task.version.download")) {
                    // The list pairs Minecraft and the Fabric loader at the subchannel's versions
                    // and adds the MCUp component last; its uid gg.garmevex.mcup ties it to the
                    // patch written earlier.
                    mmcPackJson = getMmcPackJson(agentConfig.subchannelInfo().mcVersion(),
                        agentConfig.subchannelInfo().loaderVersion(),
                        app.makePrismMeta(metaOverride),
                        // The MCUp agent component
                        new PrismMetaInfo.Component(
                            "gg.garmevex.mcup", "MCUp", Optional.empty(),
                            false, List.of()
                        )
                    );
                } catch (Exception e) {
                    // This catches Exception because failed meta requests reach here through join
                    // as unchecked exceptions.
                    throw new RuntimeException("Failed to download version definition", e);
                }
                try (var task = tasks.start("installer.prism.task.version.install")) {
                    final Path mmcPackPath = installPath.resolve("mmc-pack.json");
                    // The file may already exist, in which case it is simply overwritten.
                    try {
                        // The instance directory already exists from the agent step, so createFile
                        // fails only when the file is already there, and that case is ignored.
                        Files.createFile(mmcPackPath);
                    } catch (FileAlreadyExistsException ignore) {
                    }
                    Files.writeString(mmcPackPath, mmcPackJson.toString(), StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING);

                } catch (IOException e) {
                    throw new RuntimeException("Failed to save version definition", e);
                }

                try (var task = tasks.start("installer.prism.task.profile")) {
                    // Finally, set up the icon and the instance config.
                    final String iconName = "Garmevex";
                    // Icons go into the icons directory shared by the whole launcher, under the
                    // name that instance.cfg uses as iconKey.
                    final Path iconPath = launcherPath.resolve("icons")
                        .resolve(iconName + ".png");
                    // An existing icon file is kept, and the bundled one is copied only when none
                    // is there.
                    if (!Files.exists(iconPath)) {
                        // Copy the icon to the launcher
                        final Path tmpIconPath = DownloadUtil.copyFileFromResources(
                            "/profile_icon.png", "Garmevex.png");
                        Files.createDirectories(iconPath.getParent());
                        Files.copy(tmpIconPath, iconPath, StandardCopyOption.REPLACE_EXISTING);
                    }

                    final Path instanceCfgPath = installPath.resolve("instance.cfg");

                    // Default settings are only written for a fresh instance.
                    List<String> instanceCfgLines;
                    try {
                        // A missing or unreadable instance.cfg is treated as empty.
                        instanceCfgLines = Files.readAllLines(instanceCfgPath);
                    } catch (IOException e) {
                        instanceCfgLines = new ArrayList<>();
                    }
                    // Only an empty config gets these defaults, with name falling back to
                    // installName; a non-empty config is kept as read, so an instance the user has
                    // renamed keeps its name.
                    if (instanceCfgLines.isEmpty()) {
                        instanceCfgLines.add("[General]");
                        instanceCfgLines.add("InstanceType=OneSix");
                        instanceCfgLines.add("name=" + agentConfig.installDisplayName().orElse(agentConfig.installName()));
                        instanceCfgLines.add("iconKey=" + iconName);
                    }

                    // The lines are joined again with the platform line separator and no trailing
                    // newline, so existing settings survive, but the line endings follow the
                    // platform and the final newline is dropped.
                    Files.writeString(instanceCfgPath, String.join(System.lineSeparator(), instanceCfgLines));
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create launcher profile", e);
                }
            }
        }, app);

    }

    /**
     * For group gg.garmevex and id mcup this gives uid gg.garmevex.mcup and one +agents entry
     * named gg.garmevex:mcup:1, loaded from the local file mcup.jar with the given argument.
     */
    private Json makeAgentPatchJson(String agentGroup, String agentId, String agentName, String argument) {
        final Json jsonObject = Json.object();
        jsonObject.set("formatVersion", 1);
        jsonObject.set("uid", agentGroup + "." + agentId);
        jsonObject.set("name", agentName);

        // Agent stuff
        final Json agentObject = Json.object();
        agentObject.set("name", agentGroup
            + ":" + agentId + ":1"); // 1 being the version.
        agentObject.set("MMC-hint",  "local"); // the jar lives in the instance's libraries dir
        agentObject.set("MMC-filename", agentId + ".jar");
        agentObject.set("MMC-displayname", agentName);
        agentObject.set("argument", argument);

        final Json agentList = Json.array(agentObject);
        jsonObject.set("+agents", agentList);

        return jsonObject;
    }

    /**
     * Fetches the Minecraft and Fabric loader component lists at once, both pinned to the
     * intermediary that matches mcVersion, and writes them into a formatVersion 1 object in that
     * order: Minecraft, then loader, then the extras.
     */
    private Json getMmcPackJson(String mcVersion, String loaderVersion, PrismMeta prismMeta, PrismMetaInfo.Component... extraComponents) {
        // mmc-pack.json file
        final Json json = Json.object();
        // "Components" array
        final Json components = Json.array();

        final CompletableFuture<List<PrismMetaInfo.Component>> mcFut = prismMeta.getComponents(
            "net.minecraft", Optional.of(mcVersion),
            Map.of("net.fabricmc.intermediary", mcVersion));
        final CompletableFuture<List<PrismMetaInfo.Component>> fabricFut = prismMeta.getComponents(
            "net.fabricmc.fabric-loader", Optional.of(loaderVersion),
            Map.of("net.fabricmc.intermediary", mcVersion));

        // join rethrows if either request failed, so resultNow below is reached only after both
        // futures completed normally.
        CompletableFuture.allOf(
            mcFut,
            fabricFut
        ).join();

        Stream.concat(Stream.concat(
                mcFut.resultNow().stream(),
                fabricFut.resultNow().stream()
                ),
                Arrays.stream(extraComponents)
            )
            .forEach(cmp -> components.add(PrismMetaInfo.Component.toJson(cmp)));

        // Add everything to the top-level mmc-pack.json object.
        json.set("components", components);
        json.set("formatVersion", 1);

        return json;
    }

    private void patchVersionJson(Json json, String versionId, Path modsFolder,
                                  Path agentPath, AgentConfig agentConfig) {
        // 1. Change the `id` to what we want
        json.set("id", versionId);
        // 2. Add some JVM arguments
        final Json jvmArgs = json.at("arguments", Json.object())
            .at("jvm", Json.array());

        // Make Fabric load mods from the given folder
        jvmArgs.add("-Dfabric.modsFolder=" + modsFolder.toAbsolutePath());

        // 3. Add the agent JVM arg
        jvmArgs.add("-javaagent:%s=%s".formatted(agentPath, agentConfig
            .toBase64()));
    }

    private static Json createProfile(String name) {
        final Json jsonObject = Json.object();
        jsonObject.set("name", name);
        jsonObject.set("type", "custom");
        // We're "just now" creating this.
        jsonObject.set("created", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        // Never used yet.
        jsonObject.set("lastUsed", DateTimeFormatter.ISO_INSTANT.format(Instant.EPOCH));
        jsonObject.set("icon", IconUtil.getProfileIcon());

        return jsonObject;
    }
}
