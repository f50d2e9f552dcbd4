/*
 * Shows a tree of object groups where each row has a two-state check box before its sanitized
 * text, and keeps those check states in step with the server. DocumentSectionsTreeRpc builds the
 * "doccfg" requests for three jobs: loading a group tree, sending one node's new state, and
 * fetching the states of a batch of nodes. After each group load, the panel masks itself and asks
 * for the states of every item in the store, then writes them back and redraws the rows. A click
 * on a check box sets the item's bitfield, updates the store and then sends the change;
 * afterSectionChecked runs once the server accepts it.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.dom.XElement;
import com.sencha.gxt.data.shared.IconProvider;
import com.sencha.gxt.data.shared.TreeStore;
import com.sencha.gxt.widget.core.client.grid.ColumnConfig;
import com.sencha.gxt.widget.core.client.grid.ColumnModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.data.StateBoxState;
import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.common.gwt.client.widgets.StateBoxCell;
import ru.ralvotec.abi.gateway.common.model.GroupsContext;
import ru.ralvotec.abi.gateway.common.model.ObjectGroups;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.ObjectGroupsRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.BaseObjectGroupsPanelRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ObjectGroupsPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.CheckableTreeGrid;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.common.shared.util.EnumUtils;
import ru.ralvotec.common.shared.util.Lists;

public class DocumentSectionsTree extends ObjectGroupsPanel {

    /**
     * Static, so every tree shares it; it offers only the Unchecked and Checked states.
     */
    private static final StateBoxCell stateBoxCell = new StateBoxCell(Arrays.asList(StateBoxState.Unchecked, StateBoxState.Checked));
    /**
     * Used only to read the check box CSS class name, which is how a click on the box is told
     * apart from a click on the row text.
     */
    private final StateBoxCell.StateBoxAppearance stateBoxAppearance = GWT.create(StateBoxCell.StateBoxAppearance.class);

    public static class DocumentSectionsTreeContext extends GroupsContext {
        private static final long serialVersionUID = 1L;

        public DocumentSectionsTreeContext(String objType, DocumentsConfigView.DocumentConfigContext documentConfigContext) {
            super(objType, documentConfigContext);
        }
    }

    private static class DocumentSectionsTreeRpc extends BaseObjectGroupsPanelRpc {
        /**
         * Kept as the narrower type so the requests can read the section id, the active ids and
         * the object type.
         */
        private final DocumentSectionsTreeContext documentSectionsTreeContext;

        DocumentSectionsTreeRpc(DocumentSectionsTreeContext documentSectionsTreeContext) {
            super("doccfg", documentSectionsTreeContext);
            this.documentSectionsTreeContext = documentSectionsTreeContext;
        }

        @Override
        public void loadObjectGroups(String groupId, AsyncCallback<ObjectGroups> callback) {
            // Info takes the active id here, while the two state requests below send the master
            // active id.
            RpcRequest request = new RpcRequest(getModule(), "GetGroupTree");
            request.addParameter("SectionID", documentSectionsTreeContext.getSectionId());
            request.addParameter("ObjType", documentSectionsTreeContext.getObjType());
            request.addParameter("Info", documentSectionsTreeContext.getActiveId());
            request.addParameter("GroupID", groupId);
            ObjectGroupsRpc.Async.getGroupTree(request, callback);
        }

        /**
         * Sends one node's current check state, so the model must already hold the new value;
         * updateStateBox sets it before calling here.
         */
        public void changeCheckState(TreeItem model, AsyncCallback<Void> callback) {
            Preconditions.checkNotNull(model);
            Preconditions.checkNotNull(model.getId());
            Preconditions.checkNotNull(documentSectionsTreeContext.getObjType());
            Preconditions.checkNotNull(documentSectionsTreeContext.getMasterActiveId());
            RpcRequest request = new RpcRequest(getModule(), "ChangeNodeState");
            request.addParameter("ObjType", documentSectionsTreeContext.getObjType());
            request.addParameter("Current", model.getId());
            request.addParameter("Info", documentSectionsTreeContext.getMasterActiveId());
            request.addParameter("State", model.getCheckState());
            StimateCommonRpc.Async.sendCommand(request, callback);
        }

        public void updateCheckStates(final List<TreeItem> treeItems, final AsyncCallback<TreeItem[]> callback) {
            // With nothing to review, the callback gets an empty array at once and no request is
            // sent.
            if (Lists.isNullOrEmpty(treeItems)) {
                callback.onSuccess(new TreeItem[0]);
                return;
            }
            Preconditions.checkNotNull(documentSectionsTreeContext.getObjType());
            Preconditions.checkNotNull(documentSectionsTreeContext.getMasterActiveId());
            RpcRequest request = new RpcRequest(getModule(), "ReviewTreeNodes");
            request.addParameter("ObjType", documentSectionsTreeContext.getObjType());
            request.addParameter("Info", documentSectionsTreeContext.getMasterActiveId());
            // Ids are joined with commas: items with ids a and b give Keys = "a,b".
            request.addParameter("Keys", Joiner.on(",").join(FluentIterable.from(treeItems).transform(input -> input.getId()).toList().toArray(new String[0])));
            ObjectGroupsRpc.Async.executeRequestWithTreeItemsResult("Result", request, new BaseAsyncCallback<TreeItem[]>() {
                @Override
                public void onSuccess(TreeItem[] result) {
                    super.onSuccess(result);
                    // Maps each returned id to its state, then updates the caller's own items in
                    // place. Items the server did not return keep their old state, and the
                    // callback gets every requested item, not only the returned ones.
                    Map<String, Integer> states = new HashMap<>();
                    for (TreeItem treeItem : result) {
                        states.put(treeItem.getId(), treeItem.getCheckState());
                    }
                    for (TreeItem treeItem : treeItems) {
                        if (states.containsKey(treeItem.getId())) {
                            treeItem.setCheckState(states.get(treeItem.getId()));
                        }
                    }
                    callback.onSuccess(treeItems.toArray(new TreeItem[0]));
                }

                @Override
                public void onFailure(Throwable caught) {
                    callback.onFailure(caught);
                }
            });

        }


    }


    /**
     * Draws a check box before the row text and forwards clicks on it. The row model is looked up
     * by row index and held in a field, so it belongs to whichever row was last rendered or
     * clicked.
     */
    private final class SectionCell extends AbstractCell<String> {
        private TreeItem model;

        SectionCell() {
            // Subscribing to click is what makes onBrowserEvent receive clicks.
            super("click");
        }

        @Override
        public void render(Context context, String value, SafeHtmlBuilder sb) {
            // Must run first, because getCheckState here and the click handling read the model
            // field for this row.
            saveContext(context);
            sb.appendHtmlConstant("<span>"); // fake to get an outer element
            StateBoxState state = getCheckState(model);
            stateBoxCell.render(context, state, sb);

            sb.appendHtmlConstant("</span>");
            // The row text is not a constant, so it goes through SimpleHtmlSanitizer before being
            // appended.
            sb.append(SimpleHtmlSanitizer.sanitizeHtml(value));
        }

        private StateBoxState getCheckState(TreeItem model) {
            // A state of 0 means Unchecked. Any other value must decode to exactly one state; a
            // bitfield that decodes to several states throws.
            if (model.getCheckState() == 0) return StateBoxState.Unchecked;
            List<StateBoxState> states = StateBoxState.getStateFromBitfield(model.getCheckState());
            if (states.size() == 1)
                return states.get(0);
            throw new IllegalStateException("Запись [" + model.toString() + "] имеет ошибочное состояние checkState =" + model.getCheckState());
        }

        @Override
        public void onBrowserEvent(Context context, Element parent, final String value, NativeEvent event, ValueUpdater<String> valueUpdater) {
            saveContext(context);
            super.onBrowserEvent(context, parent, value, event, valueUpdater);
            // проверка, если выбрали стейт бокс
            if (event.getEventTarget().<XElement>cast().hasClassName(stateBoxAppearance.styles().stateBox())) {
                // Finds the box element inside this cell and passes its parent, the span written
                // in render, to the box cell.
                Element stateBoxParent = parent.<XElement>cast().child("." + stateBoxAppearance.styles().stateBox()).getParentElement();
                // The box cell gets the current state and reports the chosen one through update.
                stateBoxCell.onBrowserEvent(context, stateBoxParent, getCheckState(model), event, new ValueUpdater<StateBoxState>() {
                    @Override
                    public void update(StateBoxState state) {
                        updateStateBox(state);
                    }
                });
            }
        }

        private void saveContext(Context context) {
            model = getGroupsTreeGrid().getStore().get(context.getIndex());
        }

        private void updateStateBox(StateBoxState value) {
            // Stores the chosen state as an enum bit vector, the form getCheckState decodes.
            model.setCheckState((int) EnumUtils.generateBitVector(StateBoxState.class, value));
            // The store is updated before the request is sent, so the row redraws with the new
            // state without waiting for the server.
            getGroupsTreeGrid().getTreeStore().update(model);
            changeCheckState(model);
        }
    }

    public DocumentSectionsTree(DocumentSectionsTreeContext documentSectionsTreeContext) {
        super(documentSectionsTreeContext, new DocumentSectionsTreeRpc(documentSectionsTreeContext));
        setEditable(false);
    }

    @Override
    protected ColumnConfig<TreeItem, String> createColumnConfig() {
        ColumnConfig<TreeItem, String> cc = super.createColumnConfig();
        // Replaces the base text cell with SectionCell so that each row shows its check box.
        cc.setCell(new SectionCell());
        return cc;
    }

    protected void changeCheckState(final TreeItem model) {
        // afterSectionChecked is reached only through the success hook, that is, after the server
        // accepts the change.
        getRpc().changeCheckState(model, new BaseAsyncCallback<Void>() {
            @Override
            public void success(Void result) {
                afterSectionChecked(model);
            }
        });
    }

    /**
     * Empty hook for subclasses, called after the server has accepted a node's new state.
     */
    protected void afterSectionChecked(TreeItem model) {

    }

    @Override
    protected void onObjectGroupsLoaded(String groupId, ObjectGroups result) {
        super.onObjectGroupsLoaded(groupId, result);
        // Each group load starts a state review of everything now in the store, not just the group
        // that was loaded.
        refreshTreeItemCheckStates();
    }

    public void refreshTreeItemCheckStates() {
        // Masks the panel with a loading message while the batch state request runs.
        Mask.mask(DocumentSectionsTree.this, I18n.MESSAGES.loading());
        getRpc().updateCheckStates(getGroupsTreeGrid().getTreeStore().getAll(), new BaseAsyncCallback<TreeItem[]>(this) {
            @Override
            public void onSuccess(TreeItem[] result) {
                super.onSuccess(result);
                // Each returned item is written back and its row redrawn, so SectionCell renders
                // the updated state.
                for (TreeItem treeItem : result) {
                    getGroupsTreeGrid().getTreeStore().update(treeItem);
                    getGroupsTreeGrid().refresh(treeItem);
                }
            }
        });
    }

    @Override
    protected DocumentSectionsTreeRpc getRpc() {
        // Narrows the type; the constructor always hands the base a DocumentSectionsTreeRpc, so
        // this cast holds.
        return (DocumentSectionsTreeRpc) super.getRpc();
    }

    @Override
    protected CheckableTreeGrid<TreeItem> createGrid(TreeStore<TreeItem> groupsStore, ColumnConfig<TreeItem, String> textColumnConfig) {
        ColumnModel<TreeItem> cm = new ColumnModel<>(Collections.singletonList(textColumnConfig));
        // A single-column grid whose calculateIconStyle returns null for every item.
        CheckableTreeGrid<TreeItem> treeGrid = new CheckableTreeGrid<TreeItem>(groupsStore, cm, textColumnConfig) {
            @Override
            protected ImageResource calculateIconStyle(TreeItem model) {
                return null;
            }
        };
        return treeGrid;
    }

    @Override
    protected IconProvider<TreeItem> createIconProvider() {
        return null;
    }
}
