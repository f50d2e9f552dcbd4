/*
 * Turns ComboBoxComponent into Vue component options. getOptions registers props, refs, methods,
 * the created and mounted hooks, data fields and template expression methods, then compiles the
 * render function string. The Proto type reads function references off this class's JavaScript
 * prototype, so each registered method or hook is the prototype function of the same name. The
 * render function calls exp$0 to exp$11 for attribute, class and loop values and calls the handler
 * methods for events. All of these read the fields that vg$created sets up on each instance.
 */
package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.client.component.options.VueComponentOptions;
import com.axellience.vuegwt.core.client.tools.FieldsExposer;
import com.axellience.vuegwt.core.client.tools.JsUtils;
import com.axellience.vuegwt.core.client.tools.VForExpressionUtil;
import com.axellience.vuegwt.core.client.tools.VueGWTTools;

import elemental2.core.Function;
import elemental2.dom.HTMLDivElement;
import elemental2.dom.HTMLInputElement;

import java.util.List;

import jsinterop.annotations.JsMethod;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;
import jsinterop.base.Any;
import jsinterop.base.Js;
import jsinterop.base.JsPropertyMap;

public class ComboBoxComponentExposedType extends ComboBoxComponent {
  /**
   * Views the prototype as a plain JavaScript object so its function-valued properties can be read
   * by name.
   */
  @JsType(isNative = true, namespace = "<global>", name = "Object")
  private static class Proto implements JsPropertyMap<Object> {   
     public Function vg$e0;
     
     public Function autocomplete;
     public Function hideList;
     public Function onBlur;
     public Function selectValue;
     public Function showList;
     public Function toggleList;
     public Function toggleListInput;
    
     public Function vg$created;
     
     public Function exp$0;
     public Function exp$1;
     public Function exp$2;
     public Function exp$3;
     public Function exp$4;
     public Function exp$5;
     public Function exp$6;
     public Function exp$7;
     public Function exp$8;
     public Function exp$9;
     public Function exp$10;
     public Function exp$11;
  }

  @JsProperty
  public Proto __proto__;
  
  /**
   * Guards vg$created: once it is true, later calls on the same instance return at once.
   */
  @JsProperty
  public boolean vg$hrc_0;

  @JsMethod
  public void vg$e0() {
    super.mounted();
  }
  
  @JsMethod
  public void vg$created() {
        if(vg$hrc_0)
            return;
        
        vg$hrc_0 = true;
        vue().$options().proxyFields(this);
        VueGWTTools.initComponentInstanceFields(this, new ComboBoxComponent());
        Proto p = __proto__;
  }
  
  /**
   * Null: there is no scoped CSS, and ComboBoxComponentFactory.get passes this value to
   * injectComponentCss.
   */
  public static String getScopedCss() {
    return null;
  }
  
  /**
   * The template as one string. The root div takes classes from exp$0, and the input carries the
   * v-model and the click handler. The arrow button and the list div exist only when exp$7 and
   * exp$9 are true. The list repeats one row div per entry of exp$10, with selectValue on click
   * and exp$11 for its text.
   */
  private Function getRenderFunction() {
    // Compressed render function generated at compile time
    String renderFunctionString = "with(this){return _c('div',{staticClass:\"login-combobox\",class:exp$0()},[_c('input',{directives:[{name:\"model\",rawName:\"v-model\",value:(value__vuegwt__vmodel),expression:\"value__vuegwt__vmodel\"}],ref:\"input\",staticClass:\"combobox-input\",attrs:{\"name\":exp$1(),\"type\":\"text\",\"readOnly\":exp$2(),\"placeholder\":exp$3(),\"autocomplete\":exp$4(),\"id\":exp$5(),\"tabIndex\":exp$6()},domProps:{\"value\":(value__vuegwt__vmodel)},on:{\"click\":toggleListInput,\"input\":function($event){if($event.target.composing)return;value__vuegwt__vmodel=$event.target.value}}}),_v(\" \"),(exp$7())?_c('div',{ref:\"boxButton\",staticClass:\"box-button\",on:{\"click\":toggleList}},[_c('span',{staticClass:\"arrow\"})]):_e(),_v(\" \"),(exp$9())?_c('div',{directives:[{name:\"click-outside\",rawName:\"v-click-outside\",value:(onBlur),expression:\"onBlur\"}],ref:\"listDiv\",staticClass:\"combo-list\",class:exp$8()},_l((exp$10()),function(value){return _c('div',{staticClass:\"combo-list-element\",on:{\"click\":selectValue}},[_v(_s(exp$11(value)))])})):_e()])}";

    // Bind the v-model placeholder variable to the value field
    renderFunctionString = VueGWTTools.replaceVariableInRenderFunction(renderFunctionString, "value__vuegwt__vmodel", this, ()->value = null);
    return new Function(renderFunctionString);
  }

  /**
   * The template has no static subtrees, so the array is empty.
   */
  private Function[] getStaticRenderFunctions() {
    return new Function[] {};
  }

  @JsMethod()
  public Any exp$0() {
    // Example: visible false, readOnly true and valid true give the classes inactive and readonly.
    return Js.asAny( JsUtils.map(JsUtils.e("inactive", !visible), JsUtils.e("readonly", readOnly), JsUtils.e("invalid", !valid)) );
  }
  
  @JsMethod()
  public String exp$1() {
    return VueGWTTools.templateExpressionToString(name);
  }
  
  @JsMethod()
  public Any exp$2() {
    // Bound to the input's readOnly attribute, so read-only mode blocks typing and leaves clicks
    // to toggleListInput.
    return Js.asAny( readOnly );
  }
  
  @JsMethod()
  public String exp$3() {
    return VueGWTTools.templateExpressionToString(placeholder);
  }
  
  @JsMethod()
  public String exp$4() {
    return VueGWTTools.templateExpressionToString(inputAutocomplete);
  }
  
  @JsMethod()
  public String exp$5() {
    return VueGWTTools.templateExpressionToString(inputId);
  }
  
  @JsMethod()
  public Any exp$6() {
    return Js.asAny( inputTabindex );
  }
  
  /**
   * exp$9 uses the same test, so in input-only mode neither the arrow button nor the list div is
   * rendered.
   */
  @JsMethod()
  public boolean exp$7() {
    return !inputOnly;
  }
  
  @JsMethod()
  public Any exp$8() {
    // The list div stays in the DOM and only its shown class follows listShown.
    return Js.asAny( JsUtils.map(JsUtils.e("shown", listShown)) );
  }
  
  @JsMethod()
  public boolean exp$9() {
    return !inputOnly;
  }
  
  @JsMethod()
  public Any exp$10() {
    // Calls autocomplete on every render of the list, so the rows follow the current value with
    // each edit.
    return Js.asAny( VForExpressionUtil.vForExpressionFromJava(autocomplete(list)) );
  }
  
  @JsMethod()
  public String exp$11(String value) {
    // Renders each row's text; selectValue and markSelected read it back through textContent.
    return VueGWTTools.templateExpressionToString(value);
  }
  
  /**
   * Called by ComboBoxComponentFactory.init on a fresh instance. Each getFieldName lambda assigns
   * one field, and getFieldName takes that field's name from it.
   */
  public VueComponentOptions<ComboBoxComponent> getOptions() {
    VueComponentOptions<ComboBoxComponent> options = new VueComponentOptions<>();
    Proto p = __proto__;
    options.setComponentExportedTypePrototype(p);
    options.addJavaProp("placeholder", VueGWTTools.getFieldName(this,()->this.placeholder = null), false, null);
    options.addJavaProp("name", VueGWTTools.getFieldName(this,()->this.name = null), false, null);
    options.addJavaProp("inputAutocomplete", VueGWTTools.getFieldName(this,()->this.inputAutocomplete = null), false, null);
    options.addJavaProp("inputId", VueGWTTools.getFieldName(this,()->this.inputId = null), false, null);
    options.addJavaProp("inputTabindex", VueGWTTools.getFieldName(this,()->this.inputTabindex = null), false, null);
    options.addJavaProp("list", VueGWTTools.getFieldName(this,()->this.list = null), false, null);
    options.addRef("input", VueGWTTools.getFieldName(this,()->this.input = null));
    options.addRef("listDiv", VueGWTTools.getFieldName(this,()->this.listDiv = null));
    options.addRef("boxButton", VueGWTTools.getFieldName(this,()->this.boxButton = null));
    // Hooks and methods are the prototype functions read through Proto; the template's event
    // bindings call them by these names.
    options.addHookMethod("mounted", p.vg$e0);
    options.addMethod("autocomplete", p.autocomplete);
    options.addMethod("hideList", p.hideList);
    options.addMethod("onBlur", p.onBlur);
    options.addMethod("selectValue", p.selectValue);
    options.addMethod("showList", p.showList);
    options.addMethod("toggleList", p.toggleList);
    options.addMethod("toggleListInput", p.toggleListInput);
    options.addHookMethod("created", p.vg$created);
    // The assignments here name the eight data fields for getFieldsName, as the single assignments
    // do for getFieldName above.
    options.initData(true, VueGWTTools.getFieldsName(this,()->{
      this.visible = true;
      this.setOnBlur = true;
      this.inputOnly = true;
      this.valid = true;
      this.listShown = true;
      this.readOnly = true;
      this.value = null;
      this.allowBlank = true;
    }));
    // Lists all twelve exp$ methods that the render function calls.
    options.registerTemplateMethods(new Function[] {p.exp$0 ,p.exp$1 ,p.exp$2 ,p.exp$3 ,p.exp$4 ,p.exp$5 ,p.exp$6 ,p.exp$7 ,p.exp$8 ,p.exp$9 ,p.exp$10 ,p.exp$11 
    });
    
    options.initRenderFunctions(getRenderFunction(), getStaticRenderFunctions());
    
    return options;
  }
  
  @JsMethod
  void vg$ef() {
    this.inputOnly = FieldsExposer.v();
    this.boxButton = FieldsExposer.v();
    this.placeholder = FieldsExposer.v();
    this.input = FieldsExposer.v();
    this.inputId = FieldsExposer.v();
    this.setOnBlur = FieldsExposer.v();
    this.listShown = FieldsExposer.v();
    this.inputTabindex = FieldsExposer.v();
    this.allowBlank = FieldsExposer.v();
    this.readOnly = FieldsExposer.v();
    this.listDiv = FieldsExposer.v();
    this.visible = FieldsExposer.v();
    this.inputAutocomplete = FieldsExposer.v();
    this.value = FieldsExposer.v();
    this.name = FieldsExposer.v();
    this.valid = FieldsExposer.v();
    this.list = FieldsExposer.v();
    FieldsExposer.e(this.inputOnly ,this.boxButton ,this.placeholder ,this.input ,this.inputId ,this.setOnBlur ,this.listShown ,this.inputTabindex ,this.allowBlank ,this.readOnly ,this.listDiv ,this.visible ,this.inputAutocomplete ,this.value ,this.name ,this.valid ,this.list );
  }
}
