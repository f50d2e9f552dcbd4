package ru.ralvotec.common.gwt.client.gxt.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.widget.core.client.ContentPanel;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

/**
 * Панель.<br>
 * Позволяет получить заголовок первой ContentPanel и подставлять этот заголовок в заголовок панели.
 */
public class VerticalLayoutContentPanel extends ContentPanel
{
    /** Контейнер. */
    private VerticalLayoutContainer container = new VerticalLayoutContainer();
    
    /** панель заголовка */
    private ContentPanel topContentPanel;

    /** Конструктор. */
    public VerticalLayoutContentPanel()
    {
        // Resolves the default appearance through deferred binding so the panel gets the same look
        // as a plain ContentPanel.
        this(((ContentPanelAppearance) GWT.create(ContentPanelAppearance.class)));
    }

    /**
     * Конструктор.
     * 
     * @param appearance ContentPanelAppearance
     */
    public VerticalLayoutContentPanel(ContentPanelAppearance appearance)
    {
        super(appearance);
        
        // All child panels live in this single vertical container, which becomes the panel body.
        setWidget(container);
        setBodyBorder(false);
        
        // The outer header draws no bottom border, so it reads as the header of the first child
        // panel.
        getHeader().getElement().getStyle().setProperty("borderBottom","none");
    }

    /**
     * Fixes panel title. 
     */
    public void updateHeader()
    {
        if (topContentPanel != null)
        {
            topContentPanel.setHeaderVisible(true);
            topContentPanel = null;
        }
        
        // With no children the heading is cleared, so a removed first panel leaves no stale title
        // behind.
        if (container.getWidgetCount() == 0)
        {
            setHeadingText(null);
            return;
        }
        
        String hHtml = null;
        Widget firstWidget = container.getWidget(0);
        // The title is taken only when the first widget is a ContentPanel with a non-empty header;
        // otherwise the heading becomes null.
        if (firstWidget instanceof ContentPanel)
        {
            if (!Strings.isNullOrEmpty(((ContentPanel)firstWidget).getHeader().getHTML()))
            {
                topContentPanel = (ContentPanel)firstWidget;
                hHtml = topContentPanel.getHeader().getHTML();
                
                // Hides the child's own header so the title is not shown twice. It is shown
                // again once this panel is no longer first or is removed.
                topContentPanel.setHeaderVisible(false);
            }
        }
        
        setHeadingHtml(hHtml);
    }
    
    /**
     * Insert ContentPanel.
     * 
     * @param contentPanel ContentPanel
     */
    public void addContentPanel(ContentPanel contentPanel)
    {
        container.add(contentPanel);
        
        // Every add, insert and remove recomputes the heading, because any of them can change
        // which widget is first.
        updateHeader();
    }
    
    /**
     * Insert ContentPanel.
     * 
     * @param contentPanel ContentPanel
     * @param layoutData Layout data.
     */
    public void addContentPanel(ContentPanel contentPanel, VerticalLayoutContainer.VerticalLayoutData layoutData)
    {
        container.add(contentPanel, layoutData);
        
        updateHeader();
    }
    
    /**
     * Insert ContentPanel.
     * 
     * @param contentPanel ContentPanel
     * @param layoutData Layout data.
     * @param beforeIndex insert before index.
     */
    public void insertContentPanel(ContentPanel contentPanel, int beforeIndex, VerticalLayoutContainer.VerticalLayoutData layoutData)
    {
        // An index past the end is clamped to count. With 3 panels and index
        // 7, the panel goes after the last one.
        if (beforeIndex > container.getWidgetCount())
            beforeIndex = container.getWidgetCount();
        
        container.insert(contentPanel, beforeIndex, layoutData);
        
        updateHeader();
    }
    
    /**
     * Remove ContentPanel.
     * 
     * @param contentPanel ContentPanel
     * @return true if the panel was removed
     */
    public boolean removeContentPanel(ContentPanel contentPanel)
    {
        boolean res = container.remove(contentPanel);
        
        updateHeader();
        
        return res;
    }
    
    /**
     * Returns the internal container.
     * 
     * @return container
     */
    public VerticalLayoutContainer getContainer()
    {
        return container;
    }
}
