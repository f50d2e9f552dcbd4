package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.client.directive.VueDirective;
import com.axellience.vuegwt.core.client.vnode.VNode;
import com.axellience.vuegwt.core.client.vnode.VNodeDirective;

import elemental2.dom.DomGlobal;
import elemental2.dom.Element;
import elemental2.dom.EventListener;
import elemental2.dom.Node;

import java.util.HashMap;
import java.util.Map;

public class ClickOutsideDirective extends VueDirective{
  
  EventListener listener;

  // Static: Vue calls the hooks on ClickOutsideDirectiveOptions, which copyHooks() gives only the methods.
  private static final Map<Element, EventListener> listeners = new HashMap<>();

  @Override
  public void bind(Element el, VNodeDirective binding, VNode vnode) {
    // One listener per bind, kept per element so that unbind removes the listener of that element.
    listener = event -> {
      // Clicks on the element itself or any descendant are ignored; only clicks elsewhere in the
      // document fire the handler.
      if(el != event.target && !el.contains((Node) event.target)){
        // The directive expression is looked up on the owning component by name, so it must name a
        // method taking the click event.
        Element.OnclickFn onClickOutside = (Element.OnclickFn) vnode.getContext().vue().$computed((String) binding.getExpression());
        onClickOutside.onInvoke(event);
      }
    };
    listeners.put(el, listener);
    DomGlobal.document.addEventListener("click", listener);
  }

  @Override
  public void unbind(Element el, VNodeDirective binding, VNode vnode) {
    DomGlobal.document.removeEventListener("click", listeners.remove(el));
  }
}
