/*
 * Captures System.err while a task from Main.start expects four sub-tasks and two of them are
 * closed, then checks the printed message and progress lines.
 */
package gg.garmevex.mcup.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {
    @Test
    void closingSubTasksReportsProgress() {
        PrintStream err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        // A null config is enough here because start() does not read it. Each closed sub-task
        // counts as one of four, giving 25% and then 50%.
        try (var main = new Main(null); var tasks = main.start("installer.vanilla.task.installing").expect(4)) {
            tasks.start("installer.vanilla.task.mcup").close();
            tasks.start("installer.vanilla.task.unsup").close();
        } finally {
            // System.err is restored even if the task code throws.
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Progress message: Installing into the Minecraft Launcher"), log::toString);
        assertTrue(log.toString().contains("Progress: 25.0%"), log::toString);
        assertTrue(log.toString().contains("Progress: 50.0%"), log::toString);
    }
}
