/*
 * Updates the shared StimateProgressBar for each ("programs", "StepProgress") intermediate
 * response and resumes at once. A step carries either a total count or a current index. The
 * handler also listens for the status bar's cancel event and turns it into a one-time "Result" =
 * "1" reply on the next step. The flag is written by the event handler and read and reset here, so
 * an interruption is reported exactly once.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.InterruptActionByStatusBarCancelButtonEvent;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.StimateUIEventBus;

public class StepProgressHandler implements StimateIntermadiateResponseHandler {
  private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "StepProgress");

  // set by the status bar cancel button, reported back with the next step
  private boolean interruptActionInProgress = false;

  /**
   * Each new instance subscribes its own listener on the UI event bus, and the subscription lasts
   * as long as the bus keeps it.
   */
  public StepProgressHandler() {
    StimateUIEventBus.getInstance().addHandler(InterruptActionByStatusBarCancelButtonEvent.TYPE, new InterruptActionByStatusBarCancelButtonEvent.InterruptActionByStatusBarCancelButtonEventHandler() {
      @Override
      public void onInterruptActionByStatusBarCancelButton(InterruptActionByStatusBarCancelButtonEvent event) {
        interruptActionInProgress = true;
      }
    });
  }

  @Override
  public void handle(final String dispatchSessionId, final StimateIntermediateResponse intermediateResponse, final StimateIntermediateResponseHandlerCallback callback) {
    Map<String, StimateIntermediateResponseParameter> params = intermediateResponse.getParams();

    // Either value may be absent and is then null, which decides the branch below.
    Integer index = params.containsKey("index") ? params.get("index").asInt() : null;
    Integer count = params.containsKey("count") ? params.get("count").asInt() : null;

    StimateProgressBar pBar = StimateProgressBar.getInstance();
    // A step with only count sets the total; any step with an index advances the bar, and a count
    // sent alongside it is ignored; e.g. {count: 5} and then {index: 2} gives 2 of 5.
    if (index == null && count != null)
      pBar.setCount(count);
    else if (index != null) {
      pBar.updateProgress(index);
    }

    Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
    // Resetting right after reporting means a single cancel click interrupts only one step reply,
    // not every later one.
    if (interruptActionInProgress) {
      resumeParams.put("Result", new StimateIntermediateResponseParameter("1"));
      interruptActionInProgress = false;
    }

    // Without a pending interrupt, the resume map is empty, which means continue.
    callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
  }

  @Override
  public StimateIntermediateResponseHandlerKey getKey() {
    return KEY;
  }
}
