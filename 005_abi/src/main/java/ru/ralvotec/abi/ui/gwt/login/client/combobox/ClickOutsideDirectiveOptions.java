/*
 * Wraps a new ClickOutsideDirective and copies its hooks onto these options, which
 * ComboBoxComponentFactory registers under click-outside.
 */
package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.client.directive.options.VueDirectiveOptions;

import jsinterop.annotations.JsType;

@JsType
public final class ClickOutsideDirectiveOptions extends VueDirectiveOptions {

  public ClickOutsideDirectiveOptions() {
      vuegwt$javaDirectiveInstance = new ClickOutsideDirective();
      copyHooks();
  }
}
