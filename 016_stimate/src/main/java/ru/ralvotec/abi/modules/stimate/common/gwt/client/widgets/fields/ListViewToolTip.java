/*
 * Shows one shared GXT tooltip over ListView items whose text is wider than the visible area. The
 * constructor registers mouse-over, mouse-out and mouse-move DOM handlers plus hide and attach
 * handlers on the list. It also reads the item CSS class from the appearance's private style
 * through JSNI. On mouse-over of an overflowing item element, the static tooltip is re-pointed at
 * that element, given the item's inner HTML as its body and sent the event. Mouse-out on an item
 * is forwarded too, and hiding or detaching the list hides the tooltip.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.EventTarget;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.core.shared.event.GroupingHandlerRegistration;
import com.sencha.gxt.theme.base.client.listview.ListViewDefaultAppearance;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.event.HideEvent;
import com.sencha.gxt.widget.core.client.tips.ToolTip;
import com.sencha.gxt.widget.core.client.tips.ToolTipConfig;

/**
 * Дополнительный класс для отображения всплывающей подсказки с текстом, выходящим за пределы видимой части.
 *
 */
public class ListViewToolTip {

  /**
   * A single instance serves all five registrations and passes mouse events on to the enclosing
   * object.
   */
  private class Handler implements MouseOverHandler, MouseOutHandler, MouseMoveHandler, HideEvent.HideHandler, AttachEvent.Handler {

    @Override
    public void onHide(HideEvent event) {
      toolTipExt.hide();
    }

    @Override
    public void onMouseMove(MouseMoveEvent event) {
      ListViewToolTip.this.onTargetMouseMove(event);
    }

    @Override
    public void onMouseOut(MouseOutEvent event) {
      ListViewToolTip.this.onTargetMouseOut(event);
    }

    @Override
    public void onMouseOver(MouseOverEvent event) {
      ListViewToolTip.this.onTargetMouseOver(event);
    }

    @Override
    public void onAttachOrDetach(AttachEvent event) {
      // Hides the shared tooltip once the list is detached, so it is not left showing for a
      // removed list.
      if (!event.isAttached()) {
        toolTipExt.hide();
      }
    }

  }

  /**
   * The overrides only call super, but declaring them in this package lets ListViewToolTip call
   * ToolTip's protected mouse handlers.
   */
  private static class ToolTipExt extends ToolTip {

    ToolTipExt(ToolTipConfig config) {
      super(config);
    }

    @Override
    protected void onTargetMouseMove(MouseMoveEvent me) {
      super.onTargetMouseMove(me);
    }

    @Override
    protected void onTargetMouseOut(MouseOutEvent me) {
      super.onTargetMouseOut(me);
    }

    @Override
    protected void onTargetMouseOver(MouseOverEvent me) {
      super.onTargetMouseOver(me);
    }

    /**
     * Writes the target field through JSNI, because ToolTip offers no public way to change its target
     * element (its initTarget only binds a widget's handlers, which ListViewToolTip binds itself).
     */
    public native void setTarget(Element target) /*-{
		this.@com.sencha.gxt.widget.core.client.tips.ToolTip::target = target;
    }-*/;

  }

  /**
   * Static, so every ListViewToolTip shares one tooltip and one config, and each mouse-over
   * overwrites the shared body HTML.
   */
  private static ToolTipConfig toolTipConfig;
  private static ToolTipExt toolTipExt;

  static {
    toolTipConfig = new ToolTipConfig();
    // A dismiss delay of 0 turns off timed hiding, so the tooltip closes through mouse-out, list
    // hide or detach.
    toolTipConfig.setDismissDelay(0);
    toolTipExt = new ToolTipExt(toolTipConfig);
  }

  /**
   * Holds all five registrations so bind can remove them together before registering again.
   */
  private GroupingHandlerRegistration handlerRegistration;
  /**
   * Only elements carrying this exact class get tooltips, so a child element inside an item does
   * not match.
   */
  private String itemClassName;

  @SuppressWarnings("rawtypes")
  public ListViewToolTip(ListView listView) {
    bind(listView);
    // The list's appearance must be a ListViewDefaultAppearance or this cast throws
    // ClassCastException.
    itemClassName = getListViewDefaultStyle((ListViewDefaultAppearance) listView.getAppearance()).item();
  }

  @SuppressWarnings("rawtypes")
  private void bind(ListView listView) {
    if (handlerRegistration != null) {
      handlerRegistration.removeHandler();
    }

    if (listView != null) {
      Handler handler = new Handler();
      handlerRegistration = new GroupingHandlerRegistration();
      handlerRegistration.add(listView.addDomHandler(handler, MouseOverEvent.getType()));
      handlerRegistration.add(listView.addDomHandler(handler, MouseOutEvent.getType()));
      handlerRegistration.add(listView.addDomHandler(handler, MouseMoveEvent.getType()));
      handlerRegistration.add(listView.addHandler(handler, HideEvent.getType()));
      handlerRegistration.add(listView.addHandler(handler, AttachEvent.getType()));
    }
  }

  private native ListViewDefaultAppearance.ListViewDefaultStyle getListViewDefaultStyle(ListViewDefaultAppearance appearance) /*-{
		return appearance.@com.sencha.gxt.theme.base.client.listview.ListViewDefaultAppearance::style;
  }-*/;

  /**
   * Mouse moves reach this method but are not passed on to the tooltip.
   */
  public void onTargetMouseMove(MouseMoveEvent me) {

  }

  public void onTargetMouseOut(MouseOutEvent me) {
    EventTarget target = me.getNativeEvent().getEventTarget();

    // Re-points the tooltip at the element being left before forwarding, because the shared
    // tooltip may still target another list's item.
    if (target != null && ((XElement) target.cast()).hasClassName(itemClassName)) {
      toolTipExt.setTarget((Element) target.cast());
      toolTipExt.onTargetMouseOut(me);
    }
  }

  /**
   * Shows the tooltip only for list items whose text is wider than the visible area.
   */
  public void onTargetMouseOver(MouseOverEvent me) {
    XElement target = null;
    if (me.getNativeEvent().getEventTarget() != null)
      target = (XElement) me.getNativeEvent().getEventTarget().cast();

    // For example, an item 120px wide whose text needs 200px gives 200 > 120 and shows the
    // tooltip, while text that fits gives scrollWidth equal to offsetWidth and nothing happens.
    if (target != null && target.hasClassName(itemClassName) && target.getScrollWidth() > target.getOffsetWidth()) {
      toolTipExt.setTarget((Element) target.cast());
      toolTipConfig.setBodyHtml(((XElement) target.cast()).getInnerHTML());
      // update applies the new body before the forwarded mouse-over shows the tooltip.
      toolTipExt.update(toolTipConfig);
      toolTipExt.onTargetMouseOver(me);

    }
  }
}
