/*
 * Sets up the main application workspace around an AbiWorkspaceWidget. It maps the widget's panels
 * to named sites and delegates the maximize state to the widget. On initialize, a user with no
 * workplace set but a list of available ones is first asked to pick one, and workspace setup is
 * skipped on that pass. Otherwise the base workspace and then the widget are initialised.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.List;

import javax.enterprise.inject.Alternative;
import javax.inject.Singleton;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.AbiWorkspaceUtils;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.impl.BaseWorkspaceImpl;
import ru.ralvotec.abi.workspace.gwt.client.impl.ContentSite;
import ru.ralvotec.abi.workspace.gwt.client.impl.HBoxLayoutSite;

@Singleton
@Alternative
public class AbiWorkspaceImpl extends BaseWorkspaceImpl {
    private AbiWorkspaceWidget widget = new AbiWorkspaceWidget();

    public AbiWorkspaceImpl() {
        setWidget(widget);
    }

    @Override
    public void initialize() {
        WorkspaceUserDetails details = ClientSecurity.get().getSecurityContext().getDetails();
        String workplace = details.getAttribute("stimate.workplace");
        // Null and empty workplace values are both treated as not chosen.
        if (Strings.isNullOrEmpty(workplace)) {
            String workplacesStr = details.getAttribute("stimate.availableWorkplaces");
            if (!Strings.isNullOrEmpty(workplacesStr)) {
                // Empty pieces are dropped, so "a,,b," yields [a, b], while a value of only commas
                // yields an empty list and falls through to normal setup.
                List<String> workplaces = Splitter.on(',').omitEmptyStrings().splitToList(workplacesStr);
                if (!workplaces.isEmpty()) {
                    // The dialog cannot be closed without a choice, and the first selected value
                    // is passed to changeWorkplace.
                    UI.dialogs().<String>select()
                            .singleSelect()
                            .title("Выбор рабочего места")
                            .info("Похоже, что это Ваш первый сеанс работы в приложении.<br/>Пожалуйста, выберите рабочее место из списка ниже.", -1)
                            .closable(false)
                            .fastSelect(false)
                            .values(workplaces)
                            .onSelect(l -> AbiWorkspaceUtils.changeWorkplace(l.get(0)))
                            .width(350)
                            .height(400)
                            .show();
                    // Returning here skips base and widget initialisation while the selection
                    // dialog is shown.
                    return;

                }
            }
        }
        // Base setup, which registers the sites, runs before the widget's content panel is
        // initialised.
        super.initialize();
        widget.initialize();
    }

    @Override
    public boolean isMaximized() {
        return widget.isMaximized();
    }

    @Override
    public void maximize() {
        widget.maximize();
    }

    @Override
    public void minimize() {
        widget.minimize();
    }

    @Override
    public boolean isMaximizeSupported() {
        return true;
    }

    /**
     * Site names come from Workspace.Sites except configName and layout, which are plain strings
     * that other code must use exactly as written.
     */
    @Override
    protected void createSites() {
        addSite(Workspace.Sites.Left.name(), widget.getExplorerPanel());

        addSite(Workspace.Sites.MainMenu.name(), widget.getTopToolBar());
        addSite(Workspace.Sites.Status.name(), widget.getBottomToolBar());

        addSite(Workspace.Sites.Content.name(), new ContentSite(widget.getTabPanel()));
        addSite("configName", new HBoxLayoutSite(widget.getConfigNameContainer()));
        addSite("layout", widget.getDockLayoutSite());
    }

}
