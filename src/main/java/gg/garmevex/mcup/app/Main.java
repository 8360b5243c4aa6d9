/*
 * Starts the program in one of two modes. With --update it reads the agent config and the launcher
 * list from the command line, installs into each launcher and exits. Otherwise it loads the
 * bundled agent_config.json, detects launchers and opens the installer window. The instance is
 * kept in a static field that the forms and dialogs read through running(), so a Main must be
 * built before any of them act. As the AppFramework it creates the meta clients, progress tasks,
 * the close-launcher prompt and the error dialogs that launcher handlers use.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.installer.AppFramework;
import gg.garmevex.mcup.installer.Launcher;
import gg.garmevex.mcup.installer.LauncherHandler;
import gg.garmevex.mcup.meta.AgentMeta;
import gg.garmevex.mcup.meta.FabricMeta;
import gg.garmevex.mcup.meta.PrismMeta;
import gg.garmevex.mcup.meta.UpdateMeta;
import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.util.Lang;
import gg.garmevex.mcup.util.SystemProperties;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ForkJoinPool;

import javax.swing.JOptionPane;

import mjson.Json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start of the installer and the updater, and the framework the launcher handlers install through.
 */
public class Main extends ForkJoinPool implements AppFramework {
    private static final Logger LOGGER = LoggerFactory.getLogger("Garmevex Installer");
    /**
     * Each constructor call overwrites this field, so the most recently built Main is the one the
     * GUI sees.
     */
    private static Main running;

    private AgentConfig config;
    /**
     * Starts as an empty list, so launchers() does not return null before setLaunchers is called.
     */
    private List<Launcher> launchers = List.of();

    public Main(AgentConfig config) {
        this.config = config;
        running = this;
    }

    public static void main(String[] args) throws Exception {
        InstallerGui.start();
        List<String> argList = List.of(args);
        if (argList.contains("--update")) {
            // Each value is taken from the argument directly after its flag.
            Main main = new Main(AgentConfig.parseB64(argList.get(argList.indexOf("--agent-config") + 1)));
            main.setLaunchers(Launcher.parseString(argList.get(argList.indexOf("--launchers") + 1)));
            InstallerGui.openUpdaterForm();
            // handle runs finish on both success and failure, and join blocks until that is done.
            // The process then exits with status 0 either way.
            main.installAll().handle((v, e) -> main.finish(e, InstallerGui::doneUpdate)).join();
            System.exit(0);
        }
        // Reads the config bundled at the root of the classpath.
        Main main = new Main(AgentConfig.parseJson(Json.read(Main.class.getResource("/agent_config.json"))));
        main.setLaunchers(LauncherHandler.getLaunchers());
        InstallerGui.openInstallerForm();
    }

    static Main running() {
        return running;
    }

    AgentConfig config() {
        return config;
    }

    void setConfig(AgentConfig config) {
        this.config = config;
    }

    List<Launcher> launchers() {
        return launchers;
    }

    void setLaunchers(List<Launcher> launchers) {
        this.launchers = launchers;
    }

    /** Installs into the chosen launchers one after the other. */
    CompletableFuture<Void> installAll() {
        InstallerGui.startInstalling();
        // The chain starts already completed, so the first step runs at once. Each thenCompose
        // waits for the previous launcher's install. For example, with [A, B], B starts only after
        // A's future completes. If A fails, B is skipped and the chain fails with A's error. With
        // no launchers, the returned future is already complete.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (Launcher launcher : launchers) {
            chain = chain.thenCompose(v -> launcher.launcherType().handler.install(config, launcher.path(), this));
        }
        return chain;
    }

    void install() {
        // whenComplete does not block, so the caller, such as the Install button handler, returns
        // immediately.
        installAll().whenComplete((v, e) -> finish(e, InstallerGui::doneInstall));
    }

    private Void finish(Throwable failure, Runnable done) {
        // Failures that pass through dependent stages arrive wrapped in a CompletionException, so
        // the wrapped cause is unwrapped to report the real error.
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        if (cause == null) {
            InstallerGui.clearProgress();
            done.run();
        } else if (!(cause instanceof CancellationException)) {
            error(Lang.get("dialog.error.install"), cause);
        }
        return null;
    }

    @Override
    public FabricMeta fabricMeta() {
        // When the override property is set, Fabric metadata comes from that single URL.
        if (SystemProperties.FABRIC_META_OVERRIDE != null) {
            return new FabricMeta(new String[]{SystemProperties.FABRIC_META_OVERRIDE}, this);
        }
        return new FabricMeta(this);
    }

    @Override
    public AgentMeta agentMeta() {
        return new AgentMeta();
    }

    @Override
    public UpdateMeta updateMeta() {
        return new UpdateMeta(config, this);
    }

    @Override
    public PrismMeta makePrismMeta(Optional<String> metaUrlOverride) {
        return metaUrlOverride.map(url -> new PrismMeta(url, this)).orElseGet(() -> new PrismMeta(this));
    }

    @Override
    public boolean checkLauncherIsntRunning() {
        // Returns true only for OK. Cancel or closing the prompt returns false.
        return JOptionPane.showConfirmDialog(null, Lang.get("dialog.launcherclose.message"), Lang.get("app.name"),
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    @Override
    public Task start(String label) {
        // Each task reports its progress fraction and message straight to the GUI.
        return new TaskImpl(label)
                .onUpdate(InstallerGui::setProgressBar)
                .messageSetter(InstallerGui::setProgressMessage);
    }

    @Override
    public void error(String title, String message, Throwable error) {
        StringBuilder text = new StringBuilder(message);
        // Adds one line for each throwable in the cause chain. A throwable with a null message
        // adds its simple class name. For example, an IOException("disk full") with no cause adds
        // the single line "disk full".
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            text.append('\n').append(Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName()));
        }
        if (error != null) {
            // The log entry is written only when a throwable is given. A message-only error goes
            // to the dialog alone.
            LOGGER.error(message, error);
        }
        // A null title falls back to the generic error title.
        InstallerGui.error(title != null ? title : Lang.get("dialog.error.title"), text.toString());
    }
}
