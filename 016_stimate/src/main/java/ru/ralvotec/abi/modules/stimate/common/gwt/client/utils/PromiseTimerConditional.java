/*
 * Polls a condition every 50 ms and settles a gQuery deferred. The deferred is resolved when
 * conditonRun yields true and rejected when conditonCancel yields true for the elapsed time;
 * otherwise the check is scheduled again.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.utils;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.gwt.query.client.Promise;
import com.google.gwt.query.client.plugins.deferred.PromiseFunction;
import com.google.gwt.user.client.Timer;

import java.util.function.Function;

public class PromiseTimerConditional extends PromiseFunction {

  /***
   * условие завершения таймера
   */
  private final Supplier<Boolean> conditonRun;

  /**
   * условие оповещения об отмене
   */
  private final Function<Integer, Boolean> conditonCancel;
  
  private Timer timer;
  /**
   * Number of rescheduled checks; f never resets it, so reusing an instance keeps counting from
   * the old value.
   */
  private int counter;

  public PromiseTimerConditional( Supplier<Boolean> conditonRun, Function<Integer, Boolean> conditonCancel) {
    Preconditions.checkNotNull(conditonCancel);
    Preconditions.checkNotNull(conditonRun);
    this.conditonRun = conditonRun;
    this.conditonCancel = conditonCancel;
    this.counter = 0;
  }

  @Override
  public void f(final Promise.Deferred dfd) {
    timer = new Timer() {
      @Override
      public void run() {
        Boolean cr = conditonRun.get();
        if (cr != null && cr == true) {
          dfd.resolve();
        } else {
          // Receives counter times 50, about the milliseconds waited before this check: 0 on the
          // first check, 100 on the third. A null result counts as false, as it does for
          // conditonRun.
          Boolean cc = conditonCancel.apply(counter * 50);
          if (cc != null && cc == true) {
            dfd.reject();
          } else {
            timer.schedule(50);
            counter++;
          }
        }
      }
    };
    timer.schedule(50);
  }
  
  public int getCounter() {
    return counter;
  }

}
