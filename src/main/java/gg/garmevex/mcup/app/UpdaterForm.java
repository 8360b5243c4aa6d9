/*
 * Builds a window with the modpack logo above a progress bar and a message line. Its setters can
 * be called from any thread because each one hands the Swing change to the event thread.
 * setUpdating switches whether closing the window exits the program. InstallerForm reuses this
 * layout through the protected constructor with its own title key.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.util.IconUtil;
import gg.garmevex.mcup.util.Lang;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The updater's window: the modpack logo, a progress bar and a message line.
 */
public class UpdaterForm extends JFrame {
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    /**
     * The single space gives the label its text height before the first message arrives.
     */
    private final JLabel progressMessage = new JLabel(" ");

    public UpdaterForm() {
        this("updater.title");
    }

    protected UpdaterForm(String titleKey) {
        super(Lang.get(titleKey));
        setIconImage(IconUtil.getSwingIcon().getImage());
        // By default, closing the window ends the JVM. setUpdating(true) disables this while work
        // runs.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel progressPanel = new JPanel(new GridLayout(2, 1, 0, 4));
        progressPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        progressPanel.add(progressBar);
        progressPanel.add(progressMessage);

        getContentPane().add(new JLabel(IconUtil.getModpackLogo()), BorderLayout.NORTH);
        getContentPane().add(progressPanel, BorderLayout.SOUTH);
        // Sets a minimum width of 420 pixels. The height of 0 leaves the height to pack().
        setMinimumSize(new Dimension(420, 0));
        pack();
        setLocationRelativeTo(null);
    }

    public void setProgressBar(double progress) {
        // Takes a fraction from 0 to 1 and scales it to the bar's 0 to 100 range. For example,
        // 0.256 becomes 25.6, which rounds to 26.
        SwingUtilities.invokeLater(() -> progressBar.setValue((int) Math.round(progress * 100)));
    }

    public void setProgressMessage(String message) {
        SwingUtilities.invokeLater(() -> progressMessage.setText(message));
    }

    public void setUpdating(boolean updating) {
        setDefaultCloseOperation(updating ? DO_NOTHING_ON_CLOSE : EXIT_ON_CLOSE);
    }
}
