/*
 * Builds and caches the Vue constructor for the combo-box element from
 * ComboBoxComponentExposedType options and adds the click-outside directive to it. An injector
 * constructs it and then calls init. get() does the same by hand once, injecting the component's
 * scoped CSS first.
 */
package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.directive.options.VueDirectiveOptions;
import com.axellience.vuegwt.core.client.vue.VueComponentFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

import jsinterop.base.JsPropertyMap;

/**
 * Built Vue component : ComboBoxComponent
 */
@Singleton
public final class ComboBoxComponentFactory extends VueComponentFactory<ComboBoxComponent> {
  
  private static ComboBoxComponentFactory INSTANCE;
  
  @Inject
  protected ComboBoxComponentFactory() {
    super();
  }
  
  @Override
  public String getComponentTagName() {
    return "combo-box";
  }
  
  @Inject
  protected  void init() { 
    VueComponentOptions<ComboBoxComponent> componentOptions = new ComboBoxComponentExposedType().getOptions();
    jsConstructor = Vue.extendJavaComponent(componentOptions);
    
    JsPropertyMap<VueDirectiveOptions> directives = jsConstructor.getOptionsDirectives();
    // The key must match the v-click-outside name on the template's list div, or onBlur is never
    // called.
    directives.set("click-outside", new ClickOutsideDirectiveOptions());
  }
  
  public static ComboBoxComponentFactory get() {
    if(INSTANCE == null) {
        INSTANCE = new ComboBoxComponentFactory();
        INSTANCE.injectComponentCss(ComboBoxComponentExposedType.getScopedCss());
        INSTANCE.init();
    }
    return INSTANCE;
  }
}
