package ru.ralvotec.common.gwt.client.execution;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import ru.ralvotec.common.gwt.client.util.Timers;

/**
 * Queue of asynchronous commands that is executed when all conditions are true.
 * While some condition is false, execution is retried after the rescheduling period.
 * 
 */
public class ConditionalExecutionScheduler {


  /**
   * The id is kept so a completing callback can find its entry, which may since have been replaced
   * by a newer task.
   */
  private static class Task {
    private final String id;
    private final Consumer<AsyncCallback<?>> consumer;
    private boolean running;

    Task(String id, Consumer<AsyncCallback<?>> consumer) {
      this.id = id;
      this.consumer = consumer;
    }
  }

  private final List<Task> tasks = new ArrayList<>();
  private final Map<String, Task> tasksById = new HashMap<>();
  private final List<Supplier<Boolean>> conditions = new ArrayList<>();

  private int reschedulingPeriod;

  private Timer timer;

  /**
   * @param reschedulingPeriod delay period that will be used to reschedule task execution.
   */
  public ConditionalExecutionScheduler(int reschedulingPeriod) {
    this.reschedulingPeriod = reschedulingPeriod;
  }

  public void addCondition(Supplier<Boolean> condition) {
    conditions.add(condition);
  }

  public void removeCondition(Supplier<Boolean> condition) {
    conditions.remove(condition);
  }

  /**
   * Add new task to scheduler. If some task is already scheduled with given id it
   * will be replaced by new task.
   * 
   * @param task asynchronous command that accepts {@link AsyncCallback callback} and returns some result.
   */
  public void addTask(String taskId, Consumer<AsyncCallback<?>> task) {
    // Drops any earlier task with this id before queuing the new one, so each id has at most one
    // queued task.
    unscheduleTask(taskId);
    final Task scheduledTask = new Task(taskId, task);
    tasks.add(scheduledTask);
    tasksById.put(taskId, scheduledTask);
    // Each addition tries to run the whole queue right away, not just the new task.
    executeQueuedTasks();
  }

  public void unscheduleTask(String taskId) {
    final Task existedTask = tasksById.remove(taskId);
    if (existedTask != null) {
      tasks.remove(existedTask);
    }
  }

  public void unscheduleAllTasks() {
    cancelTimer();
    tasks.clear();
    tasksById.clear();
  }

  public int getReschedulingPeriod() {
    return reschedulingPeriod;
  }

  public void setReschedulingPeriod(int reschedulingPeriod) {
    this.reschedulingPeriod = reschedulingPeriod;
  }

  private void repeatLater() {
    if (timer == null) {
      timer = Timers.of(this::executeQueuedTasks);
    }
    timer.schedule(reschedulingPeriod);
  }

  private void cancelTimer() {
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Any pending retry is cancelled first, so at most one timer retry is ever outstanding.
   */
  private void executeQueuedTasks() {
    cancelTimer();
    // An empty queue stops retrying. A false condition keeps the retry loop going until every
    // condition holds.
    if (tasks.isEmpty()) {
      return;
    }
    for (Supplier<Boolean> condition : conditions) {
      if (!condition.get()) {
        repeatLater();
        return;
      }
    }
    // Iterates over a copy because a callback that completes synchronously removes its task from
    // the list. Tasks stay queued until they call back, and a still running task is not started again.
    for (Task task : new ArrayList<>(tasks)) {
      if (!task.running) {
        task.running = true;
        executeTask(task.id, task.consumer);
      }
    }
  }

  private void executeTask(String id, Consumer<AsyncCallback<?>> task) {
    final Task current = tasksById.get(id);
    task.accept(
        new AsyncCallback<Object>() {

          @Override
          public void onFailure(Throwable caught) {
            if (tasksById.get(id) == current) {
              completeTask(id);
            }
          }

          @Override
          public void onSuccess(Object result) {
            if (tasksById.get(id) == current) {
              completeTask(id);
            }
          }

        });
  }

  /**
   * Looks up the current task by id; callers first check that it is the task that completed, so a
   * replacement under the same id stays queued.
   */
  private void completeTask(String id) {
    final Task task = tasksById.get(id);
    if (task != null) {
      tasksById.remove(id);
      tasks.remove(task);
    }
  }


}
