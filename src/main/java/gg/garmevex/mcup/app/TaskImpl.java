/*
 * Progress node that counts its closed child tasks against an expected total and reports the
 * fraction through onUpdate. Each child reports to its parent through an onClose hook and shares
 * the parent's message setter, so starting a child shows the child's title right away. For
 * example, after expect(4), closing two children reports 0.5.
 */
package gg.garmevex.mcup.app;

import gg.garmevex.mcup.installer.AppFramework;

import java.util.function.BiConsumer;
import java.util.function.DoubleConsumer;

class TaskImpl implements AppFramework.Task {
    private final String title;
    private final Object[] titleFormatArgs;

    /**
     * A default of 1 avoids division by zero, so without expect the first closed child reports
     * 1.0.
     */
    private int expectedLength = 1;
    private int completedLength = 0;

    private Runnable onClose = () -> {
    };
    private DoubleConsumer onUpdate = progress -> {
    };
    private BiConsumer<String, Object[]> messageSetter = (text, args) -> {
    };

    public TaskImpl(String title, Object... formatArgs) {
        this.title = title;
        this.titleFormatArgs = formatArgs;
    }

    @Override
    public AppFramework.Task expect(int tasks) {
        this.expectedLength = tasks;
        return this;
    }

    @Override
    public AppFramework.Task start(String title, Object... formatArgs) {
        // onClose is set before messageSetter, whose setter call shows the child's title at once.
        return new TaskImpl(title, formatArgs)
                .onClose(() -> {
                    this.completedLength++;
                    this.onUpdate.accept((double) this.completedLength / this.expectedLength);
                })
                .messageSetter(this.messageSetter);
    }

    TaskImpl onClose(Runnable runnable) {
        this.onClose = runnable;
        return this;
    }

    TaskImpl onUpdate(DoubleConsumer consumer) {
        this.onUpdate = consumer;
        return this;
    }

    public TaskImpl messageSetter(BiConsumer<String, Object[]> consumer) {
        this.messageSetter = consumer;
        this.messageSetter.accept(title, titleFormatArgs);
        return this;
    }

    @Override
    public void close() {
        // Each call counts again, so closing a child twice advances its parent twice.
        this.onClose.run();
    }
}
