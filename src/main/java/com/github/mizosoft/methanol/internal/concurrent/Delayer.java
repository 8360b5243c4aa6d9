package com.github.mizosoft.methanol.internal.concurrent;

import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

/** A utility for asynchronous delays. */
public interface Delayer {

  /**
   * Runs the given action by the given delay on the given executor. Returns a {@code Future<Void>}
   * that completes once the action has returned (bearing any exception as cause).
   */
  Future<Void> delay(Runnable action, Duration delay, Executor executor);

  /** Returns the default delayer. */
  static Delayer defaultDelayer() {
    return DefaultDelayer.INSTANCE;
  }

  /**
   * Returns a delayer that uses the given {@link ScheduledExecutorService} to schedule delays.
   */
  static Delayer of(ScheduledExecutorService scheduler) {
    return new ScheduledExecutorServiceDelayer(scheduler);
  }
}
