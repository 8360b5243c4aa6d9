/*
 * Static hub that owns the installer windows and sends each progress update to whichever of them
 * exist and to the OS taskbar. start sets macOS properties, the system look and feel and the
 * taskbar icon, so it has to run before any window is built. The two forms are created once and
 * reused; the two dialogs are rebuilt on each opening unless one is still visible. Progress is a
 * fraction from 0 to 1 that the taskbar code turns into a whole percent, and every taskbar call
 * goes through doTaskbarThing so that platforms without one are skipped.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.util.IconUtil;
import gg.garmevex.mcup.util.Lang;

import java.awt.Component;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerGui {
    private static final Logger LOGGER = LoggerFactory.getLogger("Garmevex Installer GUI");

    /**
     * Each field holds the latest instance and is null until first opened; this class never resets
     * them, so hidden forms still receive progress updates.
     */
    private static InstallerForm installerForm;
    private static LauncherSelectionDialog launcherSelection;
    private static SettingsDialog settings;
    private static UpdaterForm updaterForm;

    public static void start() throws
            UnsupportedLookAndFeelException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, IOException {
        // macOS AWT reads these properties when the toolkit starts, so they must be set before any
        // window is shown.
        System.setProperty("apple.awt.application.name", Lang.get("app.name"));
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        doTaskbarThing(tb -> tb.setIconImage(IconUtil.getSwingIcon().getImage()));
    }

    public static void openLauncherSelection() {
        // A visible dialog is just left as it is; a closed or hidden one is replaced by a fresh
        // instance.
        if(launcherSelection != null && launcherSelection.isVisible()) {
            return;
        }

        launcherSelection = new LauncherSelectionDialog();

        // Centers over the installer form when it exists; a null argument centers on the screen.
        if(installerForm != null) {
            launcherSelection.setLocationRelativeTo(installerForm);
        } else {
            launcherSelection.setLocationRelativeTo(null);
        }

        launcherSelection.setVisible(true);
    }

    public static void openInstallerForm() {
        // Unlike the dialogs, forms are reused, so their state survives being hidden and shown
        // again.
        if(installerForm == null) {
            installerForm = new InstallerForm();
        }

        installerForm.setVisible(true);
    }

    public static void openUpdaterForm() {
        if(updaterForm == null) {
            updaterForm = new UpdaterForm();
        }

        updaterForm.setVisible(true);
    }

    public static void openSettingsDialog() {
        if(settings != null && settings.isVisible()) {
            return;
        }

        settings = new SettingsDialog();

        if(installerForm != null) {
            settings.setLocationRelativeTo(installerForm);
        } else {
            settings.setLocationRelativeTo(null);
        }

        settings.setVisible(true);
    }

    /**
     * For example, 0.42 logs "Progress: 42.0%" and sets the taskbar to 42.
     */
    public static void setProgressBar(double progress) {
        LOGGER.info("Progress: {}%", progress * 100);
        if(installerForm != null) {
            installerForm.setProgressBar(progress);
        }
        if(updaterForm != null) {
            updaterForm.setProgressBar(progress);
        }
        setTaskbarProgress(progress);
    }

    public static void setProgressMessage(String message, Object... args) {
        // message is a Lang key formatted with args; the forms receive the formatted text, not the
        // key.
        String formattedMessage = Lang.get(message, args);
        LOGGER.info("Progress message: {}", formattedMessage);
        if(installerForm != null) {
            installerForm.setProgressMessage(formattedMessage);
        }
        if(updaterForm != null) {
            updaterForm.setProgressMessage(formattedMessage);
        }
    }

    public static void clearProgress() {
        setProgressBar(1);
        setProgressMessage("progress.done");
        // A value of -1 removes the app-wide taskbar progress indicator after setProgressBar(1)
        // has set it to 100.
        doTaskbarThing(tb -> tb.setProgressValue(-1));
    }

    public static void startInstalling() {
        if(installerForm != null) {
            installerForm.setInstalling(true);
        }
        if(updaterForm != null) {
            updaterForm.setUpdating(true);
        }
    }

    public static void error(String title, String message) {
        // The bar is reset to 0 first; setTaskbarError then replaces that value with an error
        // state.
        setProgressBar(0);
        setProgressMessage("progress.error");
        setTaskbarError();
        // Title and message are joined with no separator in the log.
        LOGGER.error("{}{}", title, message);
        // showMessageDialog is modal, so the caller waits here until the dialog is dismissed; a
        // null form centers it on the screen.
        JOptionPane.showMessageDialog(installerForm, message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void doneInstall() {
        doTaskbarThing(tb -> tb.requestUserAttention(true, false));
        JOptionPane.showMessageDialog(installerForm, Lang.get("dialog.installed.message"));
    }

    public static void doneUpdate() {
        doTaskbarThing(tb -> tb.requestUserAttention(true, false));
        JOptionPane.showMessageDialog(updaterForm, Lang.get("dialog.updated.message"));
    }

    // Methods for dealing with the Java 9+ "taskbar"

    private static Optional<Window> getMainWindow() {
        // When both forms are visible, the installer form wins because it comes first in the
        // stream.
        return Stream.<JFrame>of(installerForm, updaterForm)
                .filter(Objects::nonNull)
                .filter(Component::isVisible)
                .findFirst()
                .map(Window.class::cast);
    }

    private static void setTaskbarProgress(double progress) {
        // The cast truncates, so 0.999 gives 99, not 100.
        int progressPercent = (int) (progress * 100);
        // Uses per-window progress when a form is visible and the platform supports it, otherwise
        // the app-wide value.
        doTaskbarThing(tb -> getMainWindow()
                .filter(_w -> tb.isSupported(Taskbar.Feature.PROGRESS_VALUE_WINDOW))
                .ifPresentOrElse(w -> tb.setWindowProgressValue(w, progressPercent), () -> tb.setProgressValue(progressPercent)));
    }

    private static void setTaskbarError() {
        doTaskbarThing(tb -> {
            getMainWindow()
                    .filter(_w -> tb.isSupported(Taskbar.Feature.PROGRESS_STATE_WINDOW))
                    .ifPresentOrElse(w -> tb.setWindowProgressState(w, Taskbar.State.ERROR), () -> tb.setProgressValue(-1));
            // The second argument asks for a critical request, unlike the non-critical ones used
            // on completion.
            tb.requestUserAttention(true, true);
        });
    }

    private static void doTaskbarThing(Consumer<Taskbar> thingToDo) {
        try {
            // getTaskbar throws UnsupportedOperationException where there is no taskbar, and so do
            // unsupported features inside the lambda; either one silently skips the rest of that
            // lambda.
            thingToDo.accept(Taskbar.getTaskbar());
        } catch(UnsupportedOperationException ignored) {
            // Taskbar not available on this platform
        }
    }
}
