/*
 * Shows a document configuration tree beside an editor panel and keeps the editor in step with the
 * tree selection. The section id and a fixed object type build one DocumentConfigContext, which is
 * shared by the tree's RPC, the tree and the editor. A tree selection writes the chosen item id
 * into that context as the active id, and only then does updateEditor run. When nothing is
 * selected, or the selection is a category with a negative id, the editor is disabled and shows a
 * placeholder heading. Any other item enables the lazily created DocumentConfigEditor, refreshes
 * it and uses the item's text as the heading.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views;

import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.container.MarginData;
import com.sencha.gxt.widget.core.client.event.ViewReadyEvent;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import ru.ralvotec.abi.common.gwt.client.widgets.AbiContentPanel;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.FilteredObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.FilteredObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets.DocumentConfigEditor;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.common.shared.util.Lists;

/**
 * 
 * Режим конфигурации списка документов
 */
public class DocumentsConfigView extends CompositeLayout {
	/**
	 * Контекст списка документов
	 */
	public static class DocumentConfigContext extends GroupsContext {
		private static final long serialVersionUID = 1L;

		public DocumentConfigContext(String sectionId, String objType) {
			super(sectionId, objType);
		}

	}
	/**
	 * Tree panel that defers group loading until its grid view is ready and refuses to remove
	 * items that still have children.
	 */
	private static class DocumentConfigTree extends FilteredObjectGroupsPanel {

		DocumentConfigTree(GroupsContext context, FilteredObjectGroupsPanelRpc rpc) {
			super(context, rpc, true);
		}

		@Override
		public void loadObjectGroups(final String groupId, final String objRef) {
			// Before the view is ready, the call is queued as a view-ready handler that repeats
			// it; each early call adds its own handler, and the repeat then passes this check and
			// loads.
			if (grid.isViewReady()) {
				super.loadObjectGroups(groupId, objRef);
			} else {
				grid.addViewReadyHandler(new ViewReadyEvent.ViewReadyHandler() {
					@Override
					public void onViewReady(ViewReadyEvent event) {
						loadObjectGroups(groupId, objRef);
					}
				});
			}

		}

		/**
		 * A non-leaf item gets an informational message and the method returns false; only leaves
		 * pass.
		 */
		protected boolean checkCanRemove(TreeItem item) {
			if (!item.isLeaf()) {
				Application.getWorkspace().info("Невозможно удалить", "Раздел содержит подразделы", null);
				return false;
			}
			return true;

		}
	}

	/**
	 * Object type of the tree's groups, passed into the context together with the section id.
	 */
	private static final String DOC_CFG_TREE_OBJ_TYPE = String.valueOf(2788);
	/**
	 * Module name handed to the groups RPC.
	 */
	private static final String DOC_CFG_MODULE = "doccfg";
	private AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
	private final FilteredObjectGroupsPanel docCfgTree;
	private AbiContentPanel editorPanel;
	private DocumentConfigEditor documentEditor;
	private final DocumentConfigContext documentsConfigContext;

	/**
	 * Конструктор - задание раздела
	 * @param section раздел
	 */
	public DocumentsConfigView(Section section) {
		// The context is created first because the RPC, the tree and later the editor all receive
		// this same instance.
		documentsConfigContext = new DocumentConfigContext(section.getId(), DOC_CFG_TREE_OBJ_TYPE);
		BaseObjectGroupsPanelRpc rpc = new BaseObjectGroupsPanelRpc(DOC_CFG_MODULE, documentsConfigContext);
		docCfgTree = new DocumentConfigTree(documentsConfigContext, rpc);
		docCfgTree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
			@Override
			public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
				// A null or empty selection stores null as the active id, which updateEditor
				// treats as nothing selected.
				documentsConfigContext.setActiveId(Lists.isNullOrEmpty(event.getSelection()) ? null : event
						.getSelection().get(0).getId());
				updateEditor();

			}
		});
		docCfgTree.setHeadingText("Наименование");
		BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setSize(300);
		layoutData.setFloatable(true);
		layoutData.setSplit(true);
		layoutData.setMargins(new Margins(2));
		container.setWestWidget(docCfgTree, layoutData);

		layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setMargins(new Margins(2));
		container.setCenterWidget(createEditor(), layoutData);
		initWidget(container);
		// Initial load with no group and no object reference, made after initWidget;
		// DocumentConfigTree delays it until the grid view is ready.
		docCfgTree.loadObjectGroups(null, null);
	}

	private void updateEditor() {
		String selectedDocCfgId = documentsConfigContext.getActiveId();
		// The null check short-circuits, so isCategory is reached only for a non-null id; it
		// parses the tree's selected item id with Integer.valueOf, which throws
		// NumberFormatException if that id is not numeric. For example, id -3 disables the editor
		// and id 15 enables it.
		if (selectedDocCfgId == null || isCategory(selectedDocCfgId)) {
			editorPanel.setEnabled(false);
			editorPanel.setHeadingText("[Документ не выбран]");
		} else {
			// The editor is created once, on the first real document selection, and gets the
			// context whose active id was just set.
			if (documentEditor == null) {
				documentEditor = new DocumentConfigEditor(documentsConfigContext);
				editorPanel.add(documentEditor, new MarginData(2));
				editorPanel.forceLayout();
			}
			if (selectedDocCfgId != null) {
				documentEditor.refreshEditor();
			}
			editorPanel.setEnabled(true);
			// The heading comes from the selected tree item's text, read after the active id has
			// been found to be a non-category.
			String title = docCfgTree.getSelectedItem().getText();
			editorPanel.setHeadingText(title);
		}
	}

	private Widget createEditor() {
		editorPanel = new AbiContentPanel();
		editorPanel.setBorders(false);
		editorPanel.setHeadingText("[Документ не выбран]");
		return editorPanel;
	}

	private boolean isCategory(String selectedDocCfgId) {
		// категории дерева имеют отрицательный идентификатор
		return Integer.valueOf(docCfgTree.getSelectedItemId()) < 0;
	}
}
