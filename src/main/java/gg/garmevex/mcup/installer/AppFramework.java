package gg.garmevex.mcup.installer;

import gg.garmevex.mcup.meta.AgentMeta;
import gg.garmevex.mcup.meta.FabricMeta;
import gg.garmevex.mcup.meta.PrismMeta;
import gg.garmevex.mcup.meta.UpdateMeta;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

/**
 * Extends ExecutorService so the installer can hand this object to CompletableFuture as the
 * executor that runs install work.
 */
public interface AppFramework extends ExecutorService {
    /**
     * Hand out the Fabric meta api object.
     *
     * @return an api to retrieve info about available fabric versions
     */
    FabricMeta fabricMeta();

    /**
     * Hand out access to agent meta version info
     *
     * @return an api to retrieve info about available agent versions
     */
    AgentMeta agentMeta();

    /**
     * Hand out access to information about available update channels
     *
     * @return an api to retrieve channel information
     */
    UpdateMeta updateMeta();

    /**
     * Creates a PrismMeta object for the given meta URL override.
     *
     * @param metaUrlOverride URL to download Prism instance definitions from.
     * @return API to Prism meta version info
     */
    PrismMeta makePrismMeta(Optional<String> metaUrlOverride);

    /**
     * Checks that the launcher isn't running.
     *
     * @return true if the launcher isn't running
     */
    boolean checkLauncherIsntRunning();

    /**
     * Start tracking a new labeled task.
     *
     * @param label The translation key of the task label, used when it's displayed
     *              in the progress window.
     * @return A task object for tracking the progress of the work.
     */
    Task start(String label);

    /**
     * Tracks one unit of progress; child steps come from start(label, params), and expect sets how
     * many steps are planned.
     */
    interface Task extends AutoCloseable {
        Task expect(int stepsToDo);

        Task start(String label, Object... params);

        /**
         * Declared without "throws Exception", so try-with-resources over a Task needs no catch
         * for close.
         */
        void close();
    }

    default void error(String message) {
        error(null, message, null);
    }

    default void error(String message, Throwable error) {
        error(null, message, error);
    }

    default void error(String title, String message) {
        error(title, message, null);
    }

    /**
     * Title and error may be null, as the shorter overloads pass null for whichever they lack.
     */
    void error(String title, String message, Throwable error);
}
