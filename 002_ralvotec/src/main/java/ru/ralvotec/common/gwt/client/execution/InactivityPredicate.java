package ru.ralvotec.common.gwt.client.execution;

import com.google.gwt.user.client.Timer;

import java.util.function.Supplier;

import ru.ralvotec.common.gwt.client.util.Timers;

/**
 * Checks if application is inactive by touches. Each touch invokes inactivity
 * timer. Each expired timer performs 'inactive' state.
 * 
 */
public class InactivityPredicate implements Supplier<Boolean> {

  /**
   * Starts as not active, so get() reports inactivity until the first touch.
   */
  private int inactivityPeriod;
  private Timer timer;
  private boolean active;

  /**
   * @param inactivityPeriod period in milliseconds after the last touch before
   *                         the state becomes inactive.
   */
  public InactivityPredicate(int inactivityPeriod) {
    this.inactivityPeriod = inactivityPeriod;
  }

  /**
   * Marks activity.
   */
  public void touch() {
    // Each touch restarts the same timer, so the state turns inactive only after the period passes
    // with no touch.
    active = true;
    if (timer == null) {
      timer = Timers.of(() -> active = false);
    }
    timer.schedule(inactivityPeriod);
  }

  /**
   * True means inactive, which allows it to be used as a scheduler condition that holds during
   * idle time.
   */
  @Override
  public Boolean get() {
    return !active;
  }

}
