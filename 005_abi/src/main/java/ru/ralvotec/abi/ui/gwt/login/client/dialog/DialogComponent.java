package ru.ralvotec.abi.ui.gwt.login.client.dialog;

import com.axellience.vuegwt.core.annotations.component.Component;
import com.axellience.vuegwt.core.annotations.component.Data;
import com.axellience.vuegwt.core.annotations.component.Ref;
import com.axellience.vuegwt.core.client.component.IsVueComponent;

import elemental2.dom.HTMLDivElement;

import jsinterop.annotations.JsMethod;

/**
 * Modal message box of the login page: a title, an HTML content and an OK button that hides it.
 * Hidden until show() is called.
 */
@Component
public class DialogComponent implements IsVueComponent {

  @Data
  String title;

  @Data
  String content;

  @Data
  boolean visible = false;

  @Ref
  HTMLDivElement dialogBox;

  @Ref
  HTMLDivElement contentDiv;

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * The content is inserted as HTML, like the mask text of the login page; the component must be
   * mounted.
   */
  public void setContent(String content) {
    this.content = content;
    contentDiv.innerHTML = content;
  }

  public void show() {
    visible = true;
  }

  @JsMethod
  protected void okButton() {
    visible = false;
  }
}
