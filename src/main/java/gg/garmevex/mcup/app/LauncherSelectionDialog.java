/*
 * Shows a modal list of the launchers LauncherHandler finds, with those Main already holds
 * pre-selected. OK replaces Main's launcher list with the current selection. Cancel closes without
 * changing it.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.installer.Launcher;
import gg.garmevex.mcup.installer.LauncherHandler;
import gg.garmevex.mcup.util.Lang;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lets the user choose the launchers found on this machine to install into.
 */
public class LauncherSelectionDialog extends JDialog {
    public LauncherSelectionDialog() {
        setTitle(Lang.get("launchers.title"));
        setModal(true);

        List<Launcher> found = LauncherHandler.getLaunchers();
        JList<Launcher> list = new JList<>(found.toArray(new Launcher[0]));
        List<Launcher> chosen = Main.running().launchers();
        // Maps each chosen launcher to its index in the found list using equals. For example,
        // found [A, B, C] and chosen [C] select index 2. A chosen launcher that is not found here
        // is not shown, and pressing OK drops it.
        list.setSelectedIndices(IntStream.range(0, found.size()).filter(i -> chosen.contains(found.get(i))).toArray());

        JButton ok = new JButton(Lang.get("dialog.ok"));
        ok.addActionListener(e -> {
            // The stored list follows the list order, not the click order. An empty selection is
            // stored as is, and Install then refuses to run.
            Main.running().setLaunchers(list.getSelectedValuesList());
            dispose();
        });
        JButton cancel = new JButton(Lang.get("dialog.cancel"));
        cancel.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JPanel content = new JPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The heading switches to a different message when no launcher was found.
        content.add(new JLabel(Lang.get(found.isEmpty() ? "launchers.none" : "launchers.choose")), BorderLayout.NORTH);
        content.add(new JScrollPane(list), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        // Pressing Enter triggers OK.
        getRootPane().setDefaultButton(ok);
        pack();
    }
}
