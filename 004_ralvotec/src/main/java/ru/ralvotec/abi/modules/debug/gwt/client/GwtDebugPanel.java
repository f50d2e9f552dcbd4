/*
 * Declares a GWT module entry point whose load hook runs no code.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.core.client.EntryPoint;

public class GwtDebugPanel implements EntryPoint {
  @Override
  public void onModuleLoad() {
  }
}
