/*
 * Supplies the Vue definition of DialogComponent. A JavaScript-facing subclass exposes the fields,
 * the created hook, the template expressions and a render function. getOptions then collects these
 * from the prototype into VueComponentOptions. The render function draws a modal mask whose
 * inactive class follows visible, a title box bound to title, an empty content div, and an OK
 * button that calls okButton.
 */
package ru.ralvotec.abi.ui.gwt.login.client.dialog;

import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.tools.FieldsExposer;
import com.axellience.vuegwt.core.client.tools.JsUtils;
import com.axellience.vuegwt.core.client.tools.VueGWTTools;

import elemental2.core.Function;
import elemental2.dom.HTMLDivElement;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;
import jsinterop.base.Any;
import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

public class DialogComponentExposedType extends DialogComponent {
  /**
   * Native view of the JavaScript prototype. getOptions reads the method functions from it by
   * field name, so each Proto field must match an exposed method name.
   */
  @JsProperty
  public Proto __proto__;

  @JsProperty
  public boolean vg$hrc_0;

  @JsMethod
  public void vg$created() {
    // vg$hrc_0 makes the created hook run its setup once per instance; any later call returns at
    // once.
    if (vg$hrc_0) {
      return;
    }
    vg$hrc_0 = true;
    vue().$options().proxyFields(this);
    VueGWTTools.initComponentInstanceFields(this, new DialogComponent());
    Proto p = __proto__;
  }

  public static String getScopedCss() {
    return null;
  }

  private Function getRenderFunction() {
    String renderFunctionString = "with(this){return _c('div',{staticClass:\"modal-mask\",class:exp$0()},[_c('div',{ref:\"dialogBox\",staticClass:\"cert-modal\"},[_c('div',{staticClass:\"title\"},[_c('div',{attrs:{\"title\":exp$1()}},[_v(_s(exp$2()))])]),_v(\" \"),_c('div',{ref:\"contentDiv\",staticClass:\"content\"}),_v(\" \"),_c('div',{staticClass:\"buttons\"},[_c('button',{staticClass:\"ok\",attrs:{\"type\":\"button\"},on:{\"click\":okButton}},[_v(\"Ок\")])])])])}";
    return new Function(renderFunctionString);
  }

  private Function[] getStaticRenderFunctions() {
    return new Function[]{};
  }

  @JsMethod
  public Any exp$0() {
    // A hidden dialog yields {inactive: true}, so the mask gets the inactive class; a visible one
    // yields {inactive: false}.
    return Js.<Any>uncheckedCast(JsUtils.map(
      JsUtils.e("inactive", ! (visible))));
  }

  /**
   * exp$1 fills the title attribute and exp$2 the visible heading text, and both read the same
   * title field.
   */
  @JsMethod
  public String exp$1() {
    return VueGWTTools.<String>templateExpressionToString(title);
  }

  @JsMethod
  public String exp$2() {
    return VueGWTTools.<String>templateExpressionToString(title);
  }

  public VueComponentOptions<ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponent> getOptions() {
    VueComponentOptions<ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponent> options = new VueComponentOptions();
    Proto p = __proto__;
    options.setComponentExportedTypePrototype(p);
    // These ref names must match the ref attributes in the render string.
    options.addRef("contentDiv", VueGWTTools.<String>getFieldName(this, () -> contentDiv = null));
    options.addRef("dialogBox", VueGWTTools.<String>getFieldName(this, () -> dialogBox = null));
    options.addMethod("okButton", p.okButton);
    options.addHookMethod("created", p.vg$created);
    // Initial data sets title and content to null and visible to true, so a new dialog renders
    // without the inactive class.
    options.initData(true, VueGWTTools.<String>getFieldsName(this, () -> {
      title = null;
      content = null;
      visible = true;
    }));
    options.registerTemplateMethods(p.exp$0, p.exp$1, p.exp$2);
    options.initRenderFunctions(getRenderFunction(), getStaticRenderFunctions());
    return options;
  }

  @JsMethod
  void vg$ef() {
    visible = FieldsExposer.v();
    dialogBox = FieldsExposer.v();
    content = FieldsExposer.v();
    title = FieldsExposer.v();
    contentDiv = FieldsExposer.v();
    FieldsExposer.e(visible, dialogBox, content, title, contentDiv);
  }

  @JsType(isNative = true, namespace = JsPackage.GLOBAL, name = "Object")
  private static class Proto implements JsPropertyMap<Object> {
    public Function okButton;

    public Function vg$created;

    public Function exp$0;

    public Function exp$1;

    public Function exp$2;
  }
}
