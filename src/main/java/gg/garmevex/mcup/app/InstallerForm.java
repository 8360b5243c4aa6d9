/*
 * Builds the installer window on top of the updater window's logo and progress area, adding a
 * label that lists the chosen launchers and three buttons. The buttons act on the state held by
 * Main.running(). The launcher button opens the selection and then relabels. Settings opens the
 * settings dialog. Install starts an install only when at least one launcher is chosen.
 * setInstalling locks all three buttons together while an install runs.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.installer.Launcher;
import gg.garmevex.mcup.util.Lang;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The installer's window: the modpack logo, the chosen launchers, Settings, Install and the progress.
 */
public class InstallerForm extends UpdaterForm {
    private final JLabel launchersLabel = new JLabel();
    private final JButton launchersButton = new JButton(Lang.get("installer.button.launchers"));
    private final JButton settingsButton = new JButton(Lang.get("installer.button.settings"));
    private final JButton installButton = new JButton(Lang.get("installer.button.install"));

    public InstallerForm() {
        super("installer.title");

        launchersButton.addActionListener(e -> {
            InstallerGui.openLauncherSelection();
            // The label is refreshed only after the selection call returns, so it shows whatever
            // list Main holds at that point.
            showLaunchers();
        });
        settingsButton.addActionListener(e -> InstallerGui.openSettingsDialog());
        installButton.addActionListener(e -> {
            // An empty list would give an install chain with no steps, so the user gets an error
            // message instead of a silent success.
            if (Main.running().launchers().isEmpty()) {
                Main.running().error(Lang.get("installer.nolaunchers"));
            } else {
                Main.running().install();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(launchersButton);
        buttons.add(settingsButton);
        buttons.add(installButton);
        JPanel middle = new JPanel(new BorderLayout());
        middle.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        middle.add(launchersLabel, BorderLayout.NORTH);
        middle.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(middle, BorderLayout.CENTER);
        // The label is filled before pack(), so the window is sized to fit the launcher text.
        showLaunchers();
        pack();
        setLocationRelativeTo(null);
    }

    private void showLaunchers() {
        // The short forms are joined with ", ". For example, two launchers A and B give "A, B",
        // and an empty list passes an empty string into the message.
        launchersLabel.setText(Lang.get("installer.launchers", Main.running().launchers()
                .stream()
                .map(Launcher::toShortString)
                .collect(Collectors.joining(", "))));
    }

    public void setInstalling(boolean installing) {
        launchersButton.setEnabled(!installing);
        settingsButton.setEnabled(!installing);
        installButton.setEnabled(!installing);
    }
}
