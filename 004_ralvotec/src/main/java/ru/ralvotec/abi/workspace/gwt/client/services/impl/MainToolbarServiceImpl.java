/*
 * Forwards navigation items to the quick-access toolbar, which adds or removes them. The toolbar
 * is found as the item with id "mainToolbar" in the workspace's MainMenu site.
 */
package ru.ralvotec.abi.workspace.gwt.client.services.impl;

import java.util.List;

import javax.inject.Inject;

import ru.ralvotec.abi.modules.defaults.gwt.client.sites.MainToolBarSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.Workspace;
import ru.ralvotec.abi.workspace.gwt.client.ioc.annotations.Service;
import ru.ralvotec.abi.workspace.gwt.client.navigation.NavigationItem;
import ru.ralvotec.abi.workspace.gwt.client.services.MainToolbarService;

/**
 * Сервис главной панели инструментов
 */
@Service
public class MainToolbarServiceImpl implements MainToolbarService {
  private Workspace workspace;
  
  @Inject
  public MainToolbarServiceImpl(final Workspace workspace) {
    this.workspace = workspace;
  }
  @Override
  public void add(final List<NavigationItem> navigationModel) {
    // The cast assumes the item is a MainToolBarSiteItem, and any other type raises
    // ClassCastException. A null lookup result passes the cast and fails on the next line.
    final MainToolBarSiteItem mainMenuSiteItem = (MainToolBarSiteItem) workspace.getSiteItemById(Workspace.Sites.MainMenu.name(), "mainToolbar");
    mainMenuSiteItem.addNavigationItems(navigationModel);
  }
  
  @Override
  public void remove(final List<NavigationItem> navigationItems) {
    final MainToolBarSiteItem mainMenuSiteItem = (MainToolBarSiteItem) workspace.getSiteItemById(Workspace.Sites.MainMenu.name(), "mainToolbar");
    mainMenuSiteItem.removeNavigationItems(navigationItems);
  }
}
