/*
 * Lets the user pick a folder from a tree whose nodes are loaded through the programs REST
 * service, and hands the chosen node back through AbiSelectDialog's getSelection. When a node is
 * opened, the tree calls getFolders. getFolders asks the service for that node's children, passing
 * the path that ProgramsView builds from the tree's own store. A sort rule added to the store
 * keeps siblings ordered by name.
 */
package ru.ralvotec.abi.modules.stimate.programs.gwt.client.widgets;

import com.google.common.collect.Ordering;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.SortDir;
import com.sencha.gxt.data.shared.Store;
import com.sencha.gxt.widget.core.client.tree.Tree;

import java.util.List;

import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.dialog.AbiSelectDialog;
import ru.ralvotec.abi.modules.stimate.programs.dto.ProgramTreeItem;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.rest.ProgramsRest;
import ru.ralvotec.abi.modules.stimate.programs.gwt.client.views.ProgramsView;
import ru.ralvotec.common.gwt.shared.future.Future;

public class SelectProgramDirectoryDialog extends AbiSelectDialog<ProgramTreeItem>{
	
	private final Tree<ProgramTreeItem, String> dirsTree;
	
    /**
     * Names are compared with Guava's natural String ordering, which is case-sensitive and throws
     * on a null name, in ascending order.
     */
    private final Store.StoreSortInfo<ProgramTreeItem> dirsSortInfo = new Store.StoreSortInfo<>((p1, p2) -> Ordering.natural().compare(p1.getName(), p2.getName()), SortDir.ASC);
    	
    public SelectProgramDirectoryDialog() {
	    	   
    	dirsTree = UI.<ProgramTreeItem>tree(ProgramTreeItem.class)
	          	.key((ModelKeyProvider<ProgramTreeItem>) ProgramTreeItem::getId)
	          	.label(ProgramTreeItem::getName)
	          	.hasChidren(t -> true)
	    		.rest(ProgramsRest.$, this::getFolders)
	    		.build();
	    
    	// The sort info is added after the tree is built, so children loaded later are ordered by
    	// the store itself.
    	dirsTree.getStore().addSortInfo(dirsSortInfo);
    	    
        setSelectionEnabled(true);
        setWidget(UI.containers().dock().center("\u041f\u0430\u043f\u043a\u0438", dirsTree).build());
	   
	}
    
    @Override
    protected ProgramTreeItem getSelection() {
        // Returns null when no node is selected.
        return dirsTree.getSelectionModel().getSelectedItem();
    }
    
    private Future<List<ProgramTreeItem>> getFolders(ProgramsRest rest, ProgramTreeItem parentDirectory){
    	return rest.getItems(parentDirectory, ProgramsView.getItemPath(dirsTree.getStore(), parentDirectory), true);
    }

	public Tree<ProgramTreeItem, String> getDirsTree() {
		return dirsTree;
	}
	
}
