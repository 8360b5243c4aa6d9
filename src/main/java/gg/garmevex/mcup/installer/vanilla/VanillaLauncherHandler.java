/*
 * Installs a modded Minecraft setup into the vanilla launcher's data directory and registers it as
 * a launcher profile. Candidate launcher directories are picked per operating system, and one is
 * accepted only if it holds the chosen profiles JSON file. The install then runs six tracked steps
 * on the app's executor: confirm the launcher is closed, copy the agent jar, copy the unsup jar,
 * license and config, fetch and patch a Fabric version definition, write it under versions, and
 * add or update the profile entry. Each step wraps its failure in its own RuntimeException, so a
 * failed step stops all later ones.
 */
package gg.garmevex.mcup.installer.vanilla;

import gg.garmevex.mcup.installer.AppFramework;
import gg.garmevex.mcup.installer.LauncherHandler;
import gg.garmevex.mcup.installer.UnsupInstaller;
import gg.garmevex.mcup.meta.FabricMeta;
import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.util.IconUtil;
import gg.garmevex.mcup.util.OperatingSystem;
import gg.garmevex.mcup.util.Verifier;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import mjson.Json;

public class VanillaLauncherHandler implements LauncherHandler {
    public static final String STANDARD_PROFILES_JSON_FILENAME = "launcher_profiles.json";
    public static final String XBOX_PROFILES_JSON_FILENAME = "launcher_profiles_microsoft_store.json";
    private static final String VERSIONS_DIR_PATH = "versions";
    private static final String RESERVED_PATH = "garmevex-reserved";
    /**
     * Chooses which profiles file this handler reads and rewrites, either the standard or the
     * Microsoft Store one. The same file is the marker that doesLauncherExistAt looks for.
     */
    private final String profilesJsonFilename;

    public VanillaLauncherHandler(String profilesJsonFilename) {
        this.profilesJsonFilename = profilesJsonFilename;
    }

    @Override
    public Stream<Path> potentialLauncherPaths() {
        // If user.home is unset, the fallback "." makes every candidate path relative to the
        // working directory.
        var home = Path.of(System.getProperty("user.home", "."));
        var dotMinecraft = home.resolve(".minecraft");
        return switch (OperatingSystem.CURRENT) {
            case WINDOWS -> {
                // Prefer %APPDATA%\.minecraft, falling back to ~/.minecraft
                String appData = System.getenv("APPDATA");
                // When APPDATA is set, only that location is offered and ~/.minecraft is not tried
                // as well.
                if (appData != null) {
                    Path appdataDotMinecraft = Path.of(appData, ".minecraft");
                    yield Stream.of(appdataDotMinecraft);
                }
                yield Stream.of(dotMinecraft);
            }
            case MACOS -> {
                Path applicationSupportMinecraft = home.resolve("Library")
                                                       .resolve("Application Support")
                                                       .resolve("minecraft");
                yield Stream.of(applicationSupportMinecraft);
            }
            case LINUX -> {
                Path flatpakDotMinecraft = home.resolve(".var")
                                               .resolve("app")
                                               .resolve("com.mojang.Minecraft")
                                               .resolve(".minecraft");
                // Both the plain and the Flatpak locations are returned, and the caller keeps the
                // ones that pass doesLauncherExistAt.
                yield Stream.of(dotMinecraft, flatpakDotMinecraft);
            }
        };
    }

    @Override
    public boolean doesLauncherExistAt(Path potentialPath) {
        // A directory without this handler's profiles file is rejected. So a data folder that only
        // has the other launcher flavour's profiles file does not match.
        return Files.isDirectory(potentialPath) && Files.isRegularFile(potentialPath.resolve(profilesJsonFilename));
    }

    @Override
    public CompletableFuture<Void> install(AgentConfig agentConfig, Path launcherPath, AppFramework app) {
        // The lambda runs on the AppFramework passed as the Executor. Any exception thrown inside
        // it completes the returned future exceptionally.
        return CompletableFuture.runAsync(() -> {
            // The count of 6 matches the six tasks started below (launcherclose, mcup, unsup,
            // version.download, version.install, profile). Adding or removing a step should keep
            // the two in step.
            try (var tasks = app.start("installer.vanilla.task.installing").expect(6)) {
                try (var task = tasks.start("installer.vanilla.task.launcherclose")) {
                    // If the check returns false, the install aborts before any file is written.
                    if (!app.checkLauncherIsntRunning()) throw new CancellationException();
                }
                // This is empty when the subchannel has no public key, and downloadAgent then
                // receives an empty Optional.
                var verifier = agentConfig.subchannelInfo()
                        .publicKey()
                        .map(Verifier::create);

                // For example, installName "pack", loader "0.15.0" and mc "1.20.1" give
                // "pack-0.15.0-1.20.1". This id names the version folder, its json and jar, and
                // the profile's lastVersionId.
                var versionId = agentConfig.installName()
                        + "-" + agentConfig.subchannelInfo().loaderVersion()
                        + "-" + agentConfig.subchannelInfo().mcVersion();
                // The per-install data directory is <launcher>/garmevex-reserved/<installName>. It
                // holds both jars, the license, unsup.ini, and the mods folder referenced in the
                // JVM arguments.
                var garmevexDataDirPath = launcherPath.resolve(RESERVED_PATH)
                        .resolve(agentConfig.installName());
                // The variable is assigned inside the try below. Because that catch always throws,
                // it is definitely assigned when the later steps use it.
                Path agentPath;

                try (var task = tasks.start("installer.vanilla.task.mcup")) {
                    Files.createDirectories(garmevexDataDirPath);
                    // join blocks this worker until the agent is ready. A download failure arrives
                    // as a CompletionException, which this IOException-only catch does not wrap in
                    // the "Failed to save MCUP agent" message.
                    var agentSrcPath = app.updateMeta().downloadAgent(verifier).join();
                    agentPath = garmevexDataDirPath.resolve("mcup.jar");
                    // REPLACE_EXISTING lets a reinstall overwrite the jar left by an earlier run.
                    Files.copy(agentSrcPath, agentPath, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to save MCUP agent", e);
                }
                try (var task = tasks.start("installer.vanilla.task.unsup")) {
                    var unsupSrcPath = app.agentMeta().downloadUnsup().join();
                    var unsupPath = garmevexDataDirPath.resolve("unsup.jar");
                    Files.copy(unsupSrcPath, unsupPath, StandardCopyOption.REPLACE_EXISTING);
                    var unsupLicenseSrcPath = app.agentMeta().downloadUnsupLicense().join();
                    var unsupLicensePath = garmevexDataDirPath.resolve("unsup_license.txt");
                    Files.copy(unsupLicenseSrcPath, unsupLicensePath, StandardCopyOption.REPLACE_EXISTING);

                    var unsupIniPath = garmevexDataDirPath.resolve("unsup.ini");
                    var unsupConfig = UnsupInstaller.addFlavors(agentConfig.subchannelInfo().unsupConfig());
                    // CREATE plus TRUNCATE_EXISTING replaces any earlier unsup.ini in full rather
                    // than appending to it.
                    Files.writeString(unsupIniPath, unsupConfig, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to save unsup agent", e);
                }


                Json versionJson;
                try (var task = tasks.start("installer.vanilla.task.version.download")) {
                    versionJson = getVersionJson(agentConfig.subchannelInfo().mcVersion(),
                            agentConfig.subchannelInfo().loaderVersion(), app.fabricMeta());
                    // The mods folder is only referenced in the JVM arguments; it is not created
                    // here.
                    patchVersionJson(versionJson, versionId, garmevexDataDirPath.resolve("mods"), agentPath, agentConfig);
                } catch (Exception e) {
                    throw new RuntimeException("Failed to download version definition", e);
                }

                try (var task = tasks.start("installer.vanilla.task.version.install")) {
                    var versionDir = launcherPath.resolve(VERSIONS_DIR_PATH).resolve(versionId);
                    var versionJsonPath = versionDir.resolve(versionId + ".json");
                    var versionDummyJarPath = versionDir.resolve(versionId + ".jar");
                    // Creates <launcher>/versions/<versionId>, which holds <versionId>.json and an
                    // empty <versionId>.jar.
                    Files.createDirectories(versionDir);
                    try {
                        // Only an empty file is created. An existing jar from a previous install
                        // is left alone instead of failing the step.
                        Files.createFile(versionDummyJarPath);
                    } catch (FileAlreadyExistsException ignored) {
                    }
                    Files.writeString(versionJsonPath, versionJson.toString());
                } catch (IOException e) {
                    throw new RuntimeException("Failed to save version definition", e);
                }

                try (var task = tasks.start("installer.vanilla.task.profile")) {
                    var profilesJsonPath = launcherPath.resolve(profilesJsonFilename);
                    // The whole profiles file is read and parsed. A file that is not valid JSON
                    // makes Json.read throw, and the step fails.
                    var profilesJson = Json.read(Files.readString(profilesJsonPath));
                    var profiles = profilesJson.at("profiles");
                    // Json.at returns null for a missing key. That case creates an empty
                    // "profiles" object so the entry can be added.
                    if (profiles == null) {
                        profiles = Json.object();
                        profilesJson.set("profiles", profiles);
                    }
                    // Profiles are keyed by installName. An existing entry is kept, so only its
                    // lastVersionId changes on reinstall.
                    var profileEntry = profiles.at(agentConfig.installName());
                    if (profileEntry == null) {
                        // The display name is used when one is set; otherwise the profile is named
                        // after installName.
                        profileEntry = createProfile(agentConfig.installDisplayName().orElse(agentConfig.installName()));
                        profiles.set(agentConfig.installName(), profileEntry);
                    }
                    profileEntry.set("lastVersionId", versionId);
                    // The whole document is written back, so other profiles and keys that were
                    // read in are preserved.
                    Files.writeString(profilesJsonPath, profilesJson.toString());
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create launcher profile", e);
                }
            }
        }, app);
    }

    private Json getVersionJson(String mcVersion, String loaderVersion, FabricMeta fabricMeta) {
        // Blocks the calling thread until a Fabric meta server answers or every fallback has
        // failed.
        return fabricMeta.getProfile(mcVersion, loaderVersion).join();
    }

    /**
     * Mutates the fetched Fabric profile in place. It replaces its id and appends two JVM
     * arguments.
     */
    private void patchVersionJson(Json json, String versionId, Path modsFolder, Path agentPath, AgentConfig agentConfig) {
        json.set("id", versionId);
        // mjson's at(key, default) stores the default when the key is missing. This ensures
        // arguments.jvm exists in the document, so the add calls below land in it.
        var jvmArgs = json.at("arguments", Json.object())
                .at("jvm", Json.array());
        jvmArgs.add("-Dfabric.modsFolder=" + modsFolder.toAbsolutePath());
        // Produces for example "-javaagent:/x/mcup.jar=<base64>". The agent receives the
        // serialised config as its agent argument string.
        jvmArgs.add("-javaagent:%s=%s".formatted(agentPath, agentConfig.toBase64()));
    }

    private static Json createProfile(String name) {
        var jsonObject = Json.object();
        jsonObject.set("name", name);
        jsonObject.set("type", "custom");
        jsonObject.set("created", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
        // lastUsed is set to the epoch instant, 1970-01-01T00:00:00Z.
        jsonObject.set("lastUsed", DateTimeFormatter.ISO_INSTANT.format(Instant.EPOCH));
        jsonObject.set("icon", IconUtil.getProfileIcon());
        return jsonObject;
    }
}
