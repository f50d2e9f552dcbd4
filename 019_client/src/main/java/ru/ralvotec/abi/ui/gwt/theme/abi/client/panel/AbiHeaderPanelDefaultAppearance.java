/*
 * Appearance for AbiHeaderPanel that builds its markup from the AbiHeaderPanel.html XTemplate,
 * filled with class names from AbiHeaderPanel.css. The constructors resolve the stylesheet, inject
 * it into the page and keep the template. After that, render only appends the template output to
 * the caller's builder.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.core.client.XTemplates;
import com.sencha.gxt.core.client.resources.StyleInjectorHelper;

import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiHeaderPanel;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiHeaderPanelDefaultAppearance implements AbiHeaderPanel.AbiHeaderPanelAppearance {

    /**
     * Each accessor must match a class in AbiHeaderPanel.css, or the CssResource generator rejects
     * the bundle at compile time.
     */
    public interface WidgetPanelStyle extends CssResource {
        String panel();

        String widgetPanel();
    }

    public interface WidgetPanelResources extends ClientBundle, AbiCommonResources {
        @Source("AbiHeaderPanel.css")
        WidgetPanelStyle style();
    }

    private final WidgetPanelResources resources;
    private final Template template;
    private final WidgetPanelStyle style;

    public interface Template extends XTemplates {
        @XTemplate(source = "AbiHeaderPanel.html")
        SafeHtml render(WidgetPanelStyle style);
    }

    public AbiHeaderPanelDefaultAppearance() {
        this(GWT.<WidgetPanelResources>create(WidgetPanelResources.class), GWT.<Template>create(Template.class));
    }

    public AbiHeaderPanelDefaultAppearance(WidgetPanelResources resources) {
        this(resources, GWT.<Template>create(Template.class));
    }

    public AbiHeaderPanelDefaultAppearance(WidgetPanelResources resources, Template template) {
        this.resources = resources;
        this.style = this.resources.style();
        // The stylesheet is injected before any markup that uses these class names is rendered;
        // the second argument asks for immediate injection.
        StyleInjectorHelper.ensureInjected(style, true);
        this.template = template;
    }

    public void render(SafeHtmlBuilder sb) {
        // Every render reuses the one style instance, so all panels drawn by this appearance share
        // the same class names.
        sb.append(template.render(style));
    }

}
