/*
 * Shows a modal dialog with two text fields for the install name and the display name, both filled
 * from Main's current config. OK checks that the trimmed install name is not empty, then stores a
 * new config in Main built from the one read when the dialog opened. Cancel discards the edits.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.model.AgentConfig;
import gg.garmevex.mcup.util.Lang;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Lets the user set the install name and the display name of the profile or instance.
 */
public class SettingsDialog extends JDialog {
    public SettingsDialog() {
        setTitle(Lang.get("settings.title"));
        setModal(true);

        AgentConfig config = Main.running().config();
        JTextField installName = new JTextField(config.installName(), 20);
        // When the config has no display name, the field starts with the install name.
        JTextField displayName = new JTextField(config.installDisplayName().orElse(config.installName()), 20);

        JButton ok = new JButton(Lang.get("dialog.ok"));
        ok.addActionListener(e -> {
            // The name is trimmed, so input made only of spaces counts as empty.
            String name = installName.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(this, Lang.get("settings.emptyname"), getTitle(), JOptionPane.ERROR_MESSAGE);
                // The early return keeps the dialog open so the user can correct the name.
                return;
            }
            // The display name is passed trimmed, even when it is empty. The config captured at
            // construction is the base, so a change made elsewhere while the dialog is open would
            // be overwritten.
            Main.running().setConfig(config.withInstallName(name, displayName.getText().trim()));
            dispose();
        });
        JButton cancel = new JButton(Lang.get("dialog.cancel"));
        cancel.addActionListener(e -> dispose());

        // A two-by-two grid puts the labels in the left column and the fields in the right.
        JPanel fields = new JPanel(new GridLayout(2, 2, 8, 8));
        fields.add(new JLabel(Lang.get("settings.installname")));
        fields.add(installName);
        fields.add(new JLabel(Lang.get("settings.displayname")));
        fields.add(displayName);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(fields, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
