/*
 * Holds one shared factory for the dialog component, tagged dialog. It turns
 * DialogComponentExposedType's options into a Vue constructor and adds the click-outside directive
 * to it. The static get path builds and initialises the instance on its first call, while
 * injection calls init itself.
 */
package ru.ralvotec.abi.ui.gwt.login.client.dialog;

import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.directive.options.VueDirectiveOptions;
import com.axellience.vuegwt.core.client.vue.VueComponentFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import jsinterop.base.JsPropertyMap;

import ru.ralvotec.abi.ui.gwt.login.client.combobox.ClickOutsideDirectiveOptions;

@Singleton
public final class DialogComponentFactory extends VueComponentFactory<DialogComponent> {
  private static DialogComponentFactory INSTANCE;

  @Inject
  protected DialogComponentFactory() {
  }

  @Override
  public String getComponentTagName() {
    return "dialog";
  }

  @Inject
  protected void init() {
    VueComponentOptions<ru.ralvotec.abi.ui.gwt.login.client.dialog.DialogComponent> componentOptions = new DialogComponentExposedType().getOptions();
    jsConstructor = Vue.extendJavaComponent(componentOptions);
    JsPropertyMap<VueDirectiveOptions> directives = jsConstructor.getOptionsDirectives();
    // The directive map is read from the built constructor, so this step must follow
    // extendJavaComponent.
    directives.set("click-outside", new ClickOutsideDirectiveOptions());
  }

  public static DialogComponentFactory get() {
    if (INSTANCE == null) {
      INSTANCE = new DialogComponentFactory();
      // CSS injection comes before init; getScopedCss returns null, so no scoped styles are
      // supplied.
      INSTANCE.injectComponentCss(DialogComponentExposedType.getScopedCss());
      INSTANCE.init();
    }
    return INSTANCE;
  }
}
