/*
 * Appearance for the AbiContentPanel widget that extends the base GXT content panel look. It adds
 * a stylesheet layered over the stock one, a header appearance resolved through GWT deferred
 * binding, and a lookup for the footer element. Its expand and collapse icons can be replaced at
 * runtime; the icon getters fall back to the base icons until a setter supplies one.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.theme.base.client.panel.ContentPanelBaseAppearance;
import com.sencha.gxt.widget.core.client.button.IconButton;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.AbiHeader;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiContentPanelDefaultAppearance extends ContentPanelBaseAppearance implements AbiContentPanel.AbiContentPanelAppearance {

    public interface AbiContentPanelResources extends ContentPanelBaseAppearance.ContentPanelResources, AbiCommonResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/panel/ContentPanel.css", "AbiContentPanel.css"})
        AbiContentPanel.AbiContentPanelAppearance.AbiContentPanelStyle style();
    }

    /**
     * Created once in the constructor with GWT.create, so the concrete class follows the module's
     * deferred-binding rules; every getHeaderAppearance call returns this same instance.
     */
    private final AbiHeader.AbiHeaderAppearance headerAppearance;
    private IconButton.IconConfig expandIcon;
    private IconButton.IconConfig collapseIcon;

    public AbiContentPanelDefaultAppearance() {
        this(GWT.<AbiContentPanelResources>create(AbiContentPanelResources.class));
    }

    public AbiContentPanelDefaultAppearance(AbiContentPanelResources resources) {
        super(resources, GWT.<ContentPanelTemplate>create(ContentPanelTemplate.class));
        this.headerAppearance = GWT.create(AbiHeader.AbiHeaderAppearance.class);
    }

    @Override
    public AbiHeader.AbiHeaderAppearance getHeaderAppearance() {
        return headerAppearance;
    }

    public XElement getFooterElem(XElement parent) {
        // Matches the footer only as a direct child of an element with parent's tag. For a DIV
        // parent the query is "div > ." followed by the footer class name, and lower-casing keeps
        // the selector independent of how the browser reports tag case.
        return parent.selectNode(parent.getTagName().toLowerCase() + " > ." + style.footer());
    }

    public ContentPanelStyle getStyle() {
        return style;
    }

    @Override
    public IconButton.IconConfig expandIcon() {
        // A null field means no override, so calling setExpandIcon(null) brings back the base
        // icon.
        return expandIcon == null ? super.expandIcon() : expandIcon;
    }

    public void setExpandIcon(IconButton.IconConfig iconConfig) {
        this.expandIcon = iconConfig;
    }

    @Override
    public IconButton.IconConfig collapseIcon() {
        // Same fallback as expandIcon: null selects the base collapse icon.
        return collapseIcon == null ? super.collapseIcon() : collapseIcon;
    }

    public void setCollapseIcon(IconButton.IconConfig iconConfig) {
        this.collapseIcon = iconConfig;
    }
}
