/*
 * Plain tab panel appearance: it inherits the Abi tab panel behaviour, but render writes the plain
 * markup from PlainTabPanel.html instead of the regular tab panel markup. The constructor keeps
 * the narrowed style and template in its own fields so render can call renderPlain with the plain
 * style.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.tabs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.sencha.gxt.widget.core.client.PlainTabPanel;

public class AbiPlainTabPanelAppearance extends AbiTabPanelDefaultAppearance implements PlainTabPanel.PlainTabPanelAppearance {

    /**
     * Adds a single class name, tabStripSpacer, to the Abi tab style; renderPlain takes this type
     * so its template can refer to that class.
     */
    public interface BluePlainTabPanelStyle extends AbiTabPanelStyle {
        String tabStripSpacer();
    }

    /**
     * render keeps the standard tab panel markup, and renderPlain is the extra template that
     * render below uses.
     */
    public interface PlainTabPanelTemplates extends Template {
        @Override
        @XTemplate(source = "com/sencha/gxt/theme/base/client/tabs/TabPanel.html")
        SafeHtml render(TabPanelStyle style);

        @XTemplate(source = "com/sencha/gxt/theme/base/client/tabs/PlainTabPanel.html")
        SafeHtml renderPlain(BluePlainTabPanelStyle style);

    }

    /**
     * Four stylesheets are concatenated in order: the base and Abi tab panel rules first, then the
     * base and local plain tab panel rules.
     */
    public interface AbiPlainTabPanelResources extends AbiTabPanelResources {
        @Source({"com/sencha/gxt/theme/base/client/tabs/TabPanel.css", "AbiTabPanel.css",
                 "com/sencha/gxt/theme/base/client/tabs/PlainTabPanel.css", "BluePlainTabPanel.css"})
        BluePlainTabPanelStyle style();
    }

    private final BluePlainTabPanelStyle style;
    private final PlainTabPanelTemplates template;

    public AbiPlainTabPanelAppearance() {
        this(GWT.<AbiPlainTabPanelResources> create(AbiPlainTabPanelResources.class), GWT
                .<PlainTabPanelTemplates> create(PlainTabPanelTemplates.class), GWT.<ItemTemplate> create(ItemTemplate.class));
    }

    public AbiPlainTabPanelAppearance(AbiPlainTabPanelResources resources, PlainTabPanelTemplates template,
            ItemTemplate itemTemplate) {
        super(resources, template, itemTemplate);
        // The style is read once here and then reused on every render.
        this.style = resources.style();
        this.template = template;
    }

    /**
     * Replaces the inherited rendering with the plain template; the builder is appended to, not
     * cleared.
     */
    public void render(SafeHtmlBuilder builder) {
        builder.append(template.renderPlain(style));
    }
}
