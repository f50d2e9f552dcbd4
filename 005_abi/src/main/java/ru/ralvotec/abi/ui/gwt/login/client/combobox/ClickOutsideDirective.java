package ru.ralvotec.abi.ui.gwt.login.client.combobox;

import com.axellience.vuegwt.core.client.directive.VueDirective;
import com.axellience.vuegwt.core.client.vnode.VNode;
import com.axellience.vuegwt.core.client.vnode.VNodeDirective;

import elemental2.dom.DomGlobal;
import elemental2.dom.Element;
import elemental2.dom.EventListener;
import elemental2.dom.Node;

public class ClickOutsideDirective extends VueDirective{
  
  EventListener listener;

  @Override
  public void bind(Element el, VNodeDirective binding, VNode vnode) {
    // One listener per bind; a second bind on the same directive instance replaces the field, so
    // unbind then removes only the latest listener.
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
    DomGlobal.document.addEventListener("click", listener);
  }

  @Override
  public void unbind(Element el, VNodeDirective binding, VNode vnode) {
    DomGlobal.document.removeEventListener("click", listener);
  }
}
