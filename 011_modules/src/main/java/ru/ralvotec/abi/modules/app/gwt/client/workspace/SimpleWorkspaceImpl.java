/*
 * Workspace without maximize support, laid out by a single SimpleWorkspaceWidget: the constructor
 * hands the widget to the base class, initialize runs the base initialization before the widget's,
 * and createSites registers the widget's panels under the Workspace.Sites names. Maximize and
 * minimize calls do nothing.
 */
package ru.ralvotec.abi.modules.app.gwt.client.workspace;

import javax.inject.Singleton;

import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.impl.BaseWorkspaceImpl;
import ru.ralvotec.abi.workspace.gwt.client.impl.ContentSite;

/**
 * Simple workspace implementation
 *
 */
@Singleton
public class SimpleWorkspaceImpl extends BaseWorkspaceImpl {
	
	/**
	 * Field initializers run before the constructor body, so setWidget receives a widget that
	 * already exists.
	 */
	private SimpleWorkspaceWidget widget = new SimpleWorkspaceWidget();

	public SimpleWorkspaceImpl() {
        setWidget(widget);
    }
	
	@Override
	public void initialize() {
		super.initialize();
		widget.initialize();
	}
    
    @Override
	public boolean isMaximized() {
		return false;
	}

	@Override
	public boolean isMaximizeSupported() {
		return false;
	}

	@Override
	public void maximize() {
		// ignore!
	}

	@Override
	public void minimize() {
		// ignore!
	}

	@Override
	protected void createSites() {
		addSite(Workspace.Sites.Left.name(), widget.getExplorerPanel());
		addSite(Workspace.Sites.MainMenu.name(), widget.getTopToolBar());
		addSite(Workspace.Sites.Status.name(), widget.getBottomToolBar());
		addSite(Workspace.Sites.Content.name(), new ContentSite(widget.getTabPanel()));
	}
}
