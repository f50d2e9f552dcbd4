/*
 * Accordion layout appearance for the theme. It keeps the base GXT accordion behaviour but feeds
 * it a generated resource bundle whose style merges the stock ContentPanel.css with
 * AbiContentPanel.css, and it gives accordion headers AbiAccordionHeaderAppearance.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.theme.base.client.panel.AccordionLayoutBaseAppearance;
import com.sencha.gxt.theme.base.client.panel.ContentPanelBaseAppearance;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;

public class AbiAccordionLayoutAppearance extends AccordionLayoutBaseAppearance {

    public interface AbiAccordionLayoutStyle extends ContentPanelStyle {
    }

    public interface AbiAccordionLayoutResources extends ContentPanelBaseAppearance.ContentPanelResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/panel/ContentPanel.css", "AbiContentPanel.css"})
        AbiAccordionLayoutStyle style();
    }

    public AbiAccordionLayoutAppearance() {
        super(GWT.<AbiAccordionLayoutResources>create(AbiAccordionLayoutResources.class));
    }

    public AbiAccordionLayoutAppearance(AbiAccordionLayoutResources resources) {
        super(resources);
    }

    @Override
    public HeaderDefaultAppearance getHeaderAppearance() {
        // A new header appearance is built on every call and is not cached.
        return new AbiAccordionHeaderAppearance();
    }

}
