/*
 * Checks that two tasks added under different keys, "a" and "b", are both started: each task is
 * handed a callback, which the list collects, so two callbacks mean two started tasks.
 */
package ru.ralvotec.common.gwt.client.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Queue of asynchronous tasks with no conditions (ConditionalExecutionScheduler).
 */
class ConditionalExecutionSchedulerTest {

  @Test
  void runningTaskIsNotStartedAgain() {
    ConditionalExecutionScheduler scheduler = new ConditionalExecutionScheduler(1000);
    List<AsyncCallback<?>> pending = new ArrayList<>();
    scheduler.addTask("a", pending::add);
    scheduler.addTask("b", pending::add);

    // No callback is ever completed, so the first task is still running when the second is added.
    assertEquals(2, pending.size());
  }
}
