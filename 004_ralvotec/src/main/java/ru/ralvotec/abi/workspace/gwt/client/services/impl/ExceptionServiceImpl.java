/*
 * Passes a throwable to the registered handlers in registration order and keeps the first non-null
 * result from a handler that accepts it. If no handler produces a result, it falls back to
 * DefaultExceptionHandler.
 */
package ru.ralvotec.abi.workspace.gwt.client.services.impl;

import com.allen_sauer.gwt.log.client.Log;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionService;

@Service
public class ExceptionServiceImpl implements ExceptionService {
  private final List<ExceptionHandler> handlers = new ArrayList<ExceptionHandler>();
  private final ExceptionHandler defaultHandler = new DefaultExceptionHandler();
  /**
   * A handler that throws a RuntimeException is logged and treated as if it returned null, so
   * dispatch moves on to the next handler.
   */
  private ExceptionInfo handle(final ExceptionHandler handler, final Throwable t) {
    try {
      final ExceptionInfo info = handler.handle(t);
      if (info == null)
        return null;
      else
        return info;
    } catch (RuntimeException re) {
      Log.error("ExceptionService error", re);
      return null;
    }
  }
  @Override
  public void register(ExceptionHandler handler) {
    // Registering the same handler a second time is ignored, so it is never consulted twice per
    // call.
    if (!handlers.contains(handler))
      handlers.add(handler);
  }
  @Override
  public void unregister(ExceptionHandler handler) {
    handlers.remove(handler);
  }
  @Override
  public ExceptionInfo handle(Throwable t) {
    ExceptionInfo result = null;
    for (final ExceptionHandler handler : handlers) {
      if (!handler.accept(t))
        continue;
      result = handle(handler, t);
      if (result != null)
        break;
    }
    if (result == null) {
      result = handle(defaultHandler, t);
    }
    return result;
  }
}
