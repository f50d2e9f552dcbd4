/*
 * Builds and caches the Vue constructor for the stimate-login-form element from the options of
 * StimateLoginFormComponentExposedType. An injector creates it and then calls init. get() does the
 * same by hand once, first injecting the component's scoped CSS.
 */
package ru.ralvotec.abi.ui.gwt.login.client;

import com.axellience.vuegwt.core.client.Vue;
import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.vue.VueComponentFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Built Vue component : StimateLoginFormComponent
 */
@Singleton
public final class StimateLoginFormComponentFactory extends VueComponentFactory<StimateLoginFormComponent> {  
  private static StimateLoginFormComponentFactory INSTANCE;
  @Inject
  protected StimateLoginFormComponentFactory() {
    super();
  }
  
  @Override
  public String getComponentTagName() {
    return "stimate-login-form";
  }
  
  @Inject
  protected void init() { 
    VueComponentOptions<StimateLoginFormComponent> componentOptions = new StimateLoginFormComponentExposedType().getOptions();
    jsConstructor = Vue.extendJavaComponent(componentOptions);
  }
  
  /**
   * Later calls return the first instance, so injectComponentCss and init run only on the call
   * that creates it.
   */
  public static StimateLoginFormComponentFactory get() {
    if(INSTANCE == null) {
        INSTANCE = new StimateLoginFormComponentFactory();
        INSTANCE.injectComponentCss(StimateLoginFormComponentExposedType.getScopedCss());
        INSTANCE.init();
    }
    return INSTANCE;
  }
}
