/*
 * Shows a section's pages as a toggle button bar with the selected page's widget below it. Page
 * metadata is fetched by section id. Pressing a button replaces the widget under the bar, building
 * each page's widget once through StimateViewRegister and reusing it afterwards. Activation and
 * deactivation from the workspace go to the page widget currently shown. A page switch deactivates
 * the old widget and activates the new one with the last host received.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.ViewPage;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class MultiPageView extends CompositeLayout implements IsComponent.IsActivationAware
{
  private final ToggleButtonBar<ViewPage> toggleButtonBar;
  private final VerticalLayoutContainer mainLayout;
  /**
   * Cache keyed by page, so switching back returns the same widget with its state; lookups depend
   * on ViewPage equals and hashCode.
   */
  private final Map<ViewPage, Widget> widgetsMap = new HashMap<>();
  private final Section section;

  /**
   * Last host passed to onActivated or onDeactivated; null until either is called, and then handed
   * to page widgets on switches.
   */
  private SiteHost siteHost;

  public MultiPageView(Section section)
  {
    this.section = section;
    toggleButtonBar = new ToggleButtonBar<>();

    // Pages arrive asynchronously, so the bar starts empty; the first page is pressed and shown.
    StimateCommonRpc.Async.getPageMetadatas(new RpcRequest("pages", "GetMembers").addParameter("SectionID", section.getId()), new ClientAsyncCallback<ViewPage[]>()
    {
      @Override
      protected void success(ViewPage[] result)
      {
        if(result != null && result.length > 0)
        {
          for(ViewPage page : result)
          {
            toggleButtonBar.addToggleButton(page.getName(), page);
          }

          toggleButtonBar.setPressedToggleButton(result[0], true);
          // the bar was laid out empty: lay it out again with its buttons
          toggleButtonBar.forceLayout();
          mainLayout.forceLayout();
        }
      }
    });

    toggleButtonBar.addValueChangeHandler(new ValueChangeHandler<ViewPage>()
    {
      @Override
      public void onValueChange(ValueChangeEvent<ViewPage> event)
      {
        replaceWidget(getWidget(event.getValue()));
      }
    });

    mainLayout = new VerticalLayoutContainer();
    mainLayout.add(toggleButtonBar, new VerticalLayoutContainer.VerticalLayoutData(1d, -1d));

    initWidget(mainLayout);
  }

  private Widget getWidget(ViewPage page)
  {
    if(widgetsMap.containsKey(page))
    {
      return widgetsMap.get(page);
    }
    else
    {
      // First visit of a page: its view class id and object type choose the widget, built for this
      // section.
      Widget widget = StimateViewRegister.get(page.getClsId(), new StimateViewRegister.StimateViewConfig(section, page.getObjType()));
      widgetsMap.put(page, widget);
      return widget;
    }
  }

  private void replaceWidget(Widget widget)
  {
    // Index 0 is always the button bar, so a second child is the page currently shown.
    if(mainLayout.getWidgetCount() > 1)
    {
      Widget oldWidget = mainLayout.getWidget(1);
      if(oldWidget instanceof IsComponent.IsActivationAware)
      {
        ((IsComponent.IsActivationAware)oldWidget).onDeactivated(siteHost);
      }
      
      mainLayout.remove(1);
    }

    if(widget instanceof IsComponent.IsActivationAware)
    {
      ((IsComponent.IsActivationAware)widget).onActivated(siteHost);
    }

    mainLayout.add(widget, new VerticalLayoutContainer.VerticalLayoutData(1d, 1d));
    // Forced layout sizes the newly added page to fill the space below the bar.
    mainLayout.forceLayout();
  }

  @Override
  public void onActivated(SiteHost siteHost)
  {
    this.siteHost = siteHost;

    if(mainLayout.getWidgetCount() > 1)
    {
      Widget widget = mainLayout.getWidget(1);
      
      if(widget instanceof IsComponent.IsActivationAware)
      {
        ((IsComponent.IsActivationAware)widget).onActivated(siteHost);
      }
    }
  }

  @Override
  public void onDeactivated(SiteHost siteHost)
  {
    // The host is recorded on deactivation too, so a later page switch uses whichever host came
    // last.
    this.siteHost = siteHost;
    
    if(mainLayout.getWidgetCount() > 1)
    {
      Widget widget = mainLayout.getWidget(1);
      
      if(widget instanceof IsComponent.IsActivationAware)
      {
        ((IsComponent.IsActivationAware)widget).onDeactivated(siteHost);
      }
    }
  }
}
