/*
 * Content panel appearance for the workspace, built on AbiContentPanelDefaultAppearance. Its
 * bundle adds AbiWorkspaceContentPanel.css after the stock and theme stylesheets, and it returns a
 * header appearance resolved through GWT deferred binding.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiHeader;
import ru.ralvotec.abi.workspace.gwt.client.abi.widgets.AbiWorkspaceContentPanelAppearance;

public class AbiWorkspaceContentPanelDefaultAppearance extends AbiContentPanelDefaultAppearance implements AbiWorkspaceContentPanelAppearance {

    public interface AbiWorkspaceContentPanelResources extends AbiContentPanelDefaultAppearance.AbiContentPanelResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/panel/ContentPanel.css", "AbiContentPanel.css", "AbiWorkspaceContentPanel.css"})
        AbiWorkspaceContentPanelAppearance.AbiWorkspaceContentPanelStyle style();
    }

    /**
     * Hides the parent's private field of the same name. Both are filled by the same
     * deferred-binding call, and this class's getter returns this one.
     */
    private final AbiHeader.AbiHeaderAppearance headerAppearance;

    public AbiWorkspaceContentPanelDefaultAppearance() {
        super(GWT.<AbiWorkspaceContentPanelResources>create(AbiWorkspaceContentPanelResources.class));
        // Runs after the parent constructor has already created its own header appearance, so
        // GWT.create is reached twice per instance.
        this.headerAppearance = GWT.create(AbiHeader.AbiHeaderAppearance.class);
    }

    @Override
    public AbiHeader.AbiHeaderAppearance getHeaderAppearance() {
        return headerAppearance;
    }

}
