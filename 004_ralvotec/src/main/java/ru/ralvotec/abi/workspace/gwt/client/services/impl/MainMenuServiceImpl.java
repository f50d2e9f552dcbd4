/*
 * Applies navigation model changes to the workspace's main menu and refreshes its view. merge
 * folds the given model into the workspace menu model and returns the merge info, and
 * revertChanges takes that info back to undo the merge. After each change, the item with id
 * "mainMenu" in the MainMenu site is looked up and redrawn.
 */
package ru.ralvotec.abi.workspace.gwt.client.services.impl;

import javax.inject.Inject;

import ru.ralvotec.abi.modules.defaults.gwt.client.sites.MainMenuSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.SiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationModel;
import ru.ralvotec.abi.workspace.gwt.client.services.MainMenuService;
import ru.ralvotec.abi.workspace.gwt.client.services.NavigationModelMergeInfo;

/**
 * Реализация сервиса главного меню
 */
@Service
public class MainMenuServiceImpl implements MainMenuService {
  private Workspace workspace;
  
  @Inject
  public MainMenuServiceImpl(final Workspace workspace) {
    this.workspace = workspace;
  }

  @Override
  public NavigationModelMergeInfo merge(NavigationModel navigationModel) {
    final NavigationModel mainMenu = workspace.getMainMenu();
    final NavigationModelMergeInfo mergeInfo = mainMenu.merge(navigationModel);
    final SiteHost mainMenuSite = workspace.getSite(Workspace.Sites.MainMenu.name());
    final SiteItem mainMenuSiteItem = mainMenuSite.getById("mainMenu");
    // The view is refreshed only when the item is a MainMenuSiteItem. Otherwise the model still
    // changes, but nothing is redrawn.
    if (mainMenuSiteItem instanceof MainMenuSiteItem) {
      ((MainMenuSiteItem)mainMenuSiteItem).updateView();
    }
    return mergeInfo;
  }

  @Override
  public void revertChanges(NavigationModelMergeInfo mainMenuMergeInfo) {
    // Expects the info returned by an earlier call to merge.
    workspace.getMainMenu().revert(mainMenuMergeInfo);
    final SiteHost mainMenuSite = workspace.getSite(Workspace.Sites.MainMenu.name());
    final SiteItem mainMenuSiteItem = mainMenuSite.getById("mainMenu");
    if (mainMenuSiteItem instanceof MainMenuSiteItem) {
      ((MainMenuSiteItem)mainMenuSiteItem).updateView();
    }
  }
}
