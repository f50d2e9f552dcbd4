/*
 * Checks that when a CommandTask finishes and its success callback throws, the exception comes out
 * of execute(callback) and onFailure is never called. The task's own no-argument execute does
 * nothing, so only the completion path is exercised.
 */
package ru.ralvotec.abi.common.gwt.client.execution;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandTaskTest {

  @Test
  void throwingSuccessCallbackIsNotReportedAsFailure() {
    List<Throwable> failures = new ArrayList<>();
    CommandTask task = new CommandTask() {
      @Override
      public void execute() {
      }
    };

    assertThrows(IllegalStateException.class, () -> task.execute(new AsyncCallback<Void>() {
      @Override
      public void onFailure(Throwable caught) {
        failures.add(caught);
      }

      @Override
      public void onSuccess(Void result) {
        throw new IllegalStateException("completion handler failed");
      }
    }));
    // An empty list shows the thrown exception was not passed to onFailure as a task failure.
    assertTrue(failures.isEmpty());
  }
}
