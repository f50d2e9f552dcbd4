/*
 * Adds a search field above the object-group tree grid and filters the tree either locally or
 * through the server. The first filter run checks once whether all children are loaded. If they
 * are, it filters the store by case-insensitive name match. Otherwise empty text reloads the root
 * groups, and text of at least the minimum length fetches matching groups that replace the whole
 * store.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.views;

import com.google.common.base.Strings;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.data.shared.loader.TreeLoader;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.form.StoreFilterField;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.CheckableTreeGrid;

public class FilteredObjectGroupsPanel extends ObjectGroupsPanel
{
  /**
   * Server searches start only at this length: with the tree not fully loaded, typing "ab" sends
   * nothing and "abc" sends one request.
   */
  private static final int MIN_FILTER_LENGHT = 3;
  
  public FilteredObjectGroupsPanel(GroupsContext context, FilteredObjectGroupsPanelRpc rpc, boolean editable)
  {
    super(context, rpc);
    setEditable(editable);
  }

  public FilteredObjectGroupsPanel(GroupsContext context, FilteredObjectGroupsPanelRpc rpc)
  {
    super(context, rpc);
  }

  @Override
  protected void addGrid(CheckableTreeGrid<TreeItem> grid)
  {
    StoreFilterField<TreeItem> filterField = new StoreFilterField<TreeItem>()
    {
      // Null until the first filter run, then fixed for the life of the field, so later loads of
      // children never switch between local and server filtering.
      private Boolean allLoaded;
      // Starts empty, so an initial filter event with empty text is skipped like any other repeat.
      private String lastFilterText = "";

      @Override
      protected void onFilter()
      {
        if(Objects.equals(lastFilterText, getText()))
        {
          return;
        }
        lastFilterText = getText();

        if(allLoaded == null)
        {
          allLoaded = calculateAllChildrenLoaded();
        }

        if(allLoaded)
        {
          super.onFilter();
        }
        else
        {
          // Clearing the text restores the unfiltered tree from the server rather than from local
          // state.
          if(Strings.isNullOrEmpty(getText()))
          {
            reloadRootObjectGroups(null);
          }
          else
          {
            if(getText().length() >= MIN_FILTER_LENGHT)
            {
              Mask.mask(FilteredObjectGroupsPanel.this, I18n.MESSAGES.loading());
              getRpc().loadFilteredObjectGroups(getText(), new ClientAsyncCallback<ObjectGroups>(FilteredObjectGroupsPanel.this)
              {
                @Override
                protected void success(ObjectGroups result)
                {
                  onFilteredObjectGroupsLoaded(result);
                  //Разворачиваем дерево без обращения к серверу за дочерними узлами
                  TreeLoader<TreeItem> loader = grid.getTreeLoader();
                  // The saved loader must be put back, or later node expansions would no longer
                  // fetch children.
                  grid.setTreeLoader(null);
                  grid.expandAll();
                  grid.setTreeLoader(loader);
                }
              });
            }
          }
        }

      }

      @Override
      public boolean doSelect(Store<TreeItem> store, TreeItem parent, TreeItem item, String filter)
      {
        String name = item.getText();
        name = name.toLowerCase();
        // Case-insensitive substring match on the node text, e.g. filter "ABC" selects "xabcy".
        if(name.indexOf(filter.toLowerCase()) != -1)
        {
          return true;
        }
        return false;
      }
    };
    filterField.bind(treeStore);
    filterField.setEmptyText("Поиск...");
    VerticalLayoutContainer vlc = new VerticalLayoutContainer();
    vlc.add(filterField, new VerticalLayoutContainer.VerticalLayoutData(1d, -1d));
    vlc.add(grid, new VerticalLayoutContainer.VerticalLayoutData(1d, 1d));
    add(vlc);
  }

  private void onFilteredObjectGroupsLoaded(ObjectGroups result)
  {
    treeStore.clear();
    if(result.getItems() != null)
    {
      // Items are rebuilt under the root (null parent); null items leave the store empty after the
      // clear.
      replaceChildrenRecursively(null, result.getItems() == null ? Collections.emptyList() : Arrays.asList(result.getItems()));
    }
  }

  @Override
  protected FilteredObjectGroupsPanelRpc getRpc()
  {
    // Both constructors hand super a FilteredObjectGroupsPanelRpc, which this cast relies on.
    return (FilteredObjectGroupsPanelRpc)super.getRpc();
  }
}
