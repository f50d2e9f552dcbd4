/*
 * Builds a two-pane editor for document sections, with a DocumentSectionsTree on the left and a
 * SectionsEditor grid in the centre, both sharing one DocumentSectionsTreeContext. Selecting a
 * tree item writes its id into that context as the active id and refreshes the editor, and
 * checking a section refreshes it too. Changes or updates to grid records make the tree recompute
 * its check states, so the two panes stay in step both ways. SectionsEditor edits the DocCfgID and
 * Forms attributes through the "doccfg" HandleRecords RPC, with its own record creation and
 * combo-box loaders for those two fields.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.widgets;

import com.google.common.base.Preconditions;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.BorderLayoutContainer;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.AsyncCallbackComposite;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.container.AbiBorderLayoutContainer;
import ru.ralvotec.abi.gateway.common.model.RpcCommand;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.TreeItem;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.TableRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.rpc.DocumentsConfigRpc;
import ru.ralvotec.abi.modules.stimate.config.gwt.client.views.DocumentsConfigView;
import ru.ralvotec.common.shared.util.Lists;
import ru.ralvotec.common.shared.util.SafeUtils;

public class DocumentSectionsEditor extends CompositeLayout implements DocumentConfigEditor.DocumentConfigEditorTab {

	/**
	 * Attribute grid limited to the DocCfgID and Forms fields, built on the shared tree context,
	 * so its loaders read the active id the tree selection sets.
	 */
	private static class SectionsEditor extends DocCfgAttributesEditor {

		private static final String FORMS = "Forms";
		private static final String DOC_CFG_ID = "DocCfgID";

		SectionsEditor(DocumentSectionsTree.DocumentSectionsTreeContext documentSectionsTreeContext) {
			super(new StimateRuntimeContext(String.valueOf(24052), documentSectionsTreeContext), Arrays.asList(DOC_CFG_ID, FORMS), null);
		}

		@Override
		protected DocCfgAttributesRpc createRpc(StimateRuntimeContext context) {
			return new DocCfgAttributesRpc("doccfg", "HandleRecords", context) {

				// A null recordSet means a new row: a CreateRecord request keyed by siblingId,
				// flagged Child=1 when isChild, is queued ahead of the PostRecord request, and
				// both go out in one TableRpc.Async.create batch in that order. A non-null
				// recordSet sends only PostRecord. Every request carries the master active id as
				// Group.
				@Override
				public void put(RecordSet recordSet, String siblingId, boolean isChild, AsyncCallback<RecordSet> callback) {
					List<RpcRequest> list = new ArrayList<>();
					if (recordSet == null) {
						RpcRequest rpcRequest = new RpcRequest(module, token);
						rpcRequest.getParameters().putAll(getParameters(this.context));
						rpcRequest.setCommand(new RpcCommand("CreateRecord"));
						if (isChild) {
							rpcRequest.getCommand().addContent("Child", 1);
						}
						rpcRequest.getCommand().addContent("Key", siblingId);
						rpcRequest.getCommand().addContent("Group", this.context.getMasterActiveId());
						list.add(rpcRequest);
					}
					RpcRequest rpcRequest = new RpcRequest(module, token);
					rpcRequest.getParameters().putAll(getParameters(this.context));
					rpcRequest.setCommand(new RpcCommand("PostRecord"));
					rpcRequest.getCommand().addContent("recordSet", recordSet);
					rpcRequest.getCommand().addContent("newRecord", 1);
					rpcRequest.getCommand().addContent("Group", this.context.getMasterActiveId());
					list.add(rpcRequest);
					TableRpc.Async.create(list.toArray(new RpcRequest[0]), callback);
				}
			};
		}

		/**
		 * Each initializer is built only when its field-name list is non-empty; a null or empty
		 * list passes null in its place.
		 */
		@Override
		protected RecordSetGridColumnConfigsFactory createColumnConfigsFactory(SimpleTableMetadata metadata, StimateRuntimeContext context) {
			return new CustomColumnConfigsFactory(metadata,
				Lists.isNullOrEmpty(getProgramFieldNames()) ? null : new DocCfgAttributeColumnConfigsFactory.DocCfgProgramFieldInitializer(context, getProgramFieldNames()),
				Lists.isNullOrEmpty(getCbFieldNames()) ? null : new CustomColumnConfigsFactory.ComboBoxFieldInitializer(context, getCbFieldNames()) {

					@Override
					protected void doLoadComboBoxValues(StimateRuntimeContext context, String fieldName, RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
						// Both branches look up the grid row whose key is the context's active id;
						// that row must be loaded and hold a DocCfgID value, or the chain throws
						// NullPointerException.
						if (DOC_CFG_ID.equals(fieldName)) {
							RpcRequest request = new RpcRequest("documents", "GetObjectValues");
							RecordValue recordValue = SectionsEditor.this.getGrid().getStore().findModelWithKey(context.getActiveId()).get(DOC_CFG_ID);
							request.addParameter("ObjRef", recordValue.getId());
							request.addParameter("ObjType", 2788);
							DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, callback);
						} else if (FORMS.equals(fieldName)) {
							// Guava fails fast with NullPointerException, before any request is
							// built, when the master id, active id or object type is missing.
							Preconditions.checkNotNull(context.getMasterActiveId());
							Preconditions.checkNotNull(context.getActiveId());
							Preconditions.checkNotNull(context.getObjType());
							RpcRequest request = new RpcRequest("doccfg", "GetDocCfgParamValues");
							RecordValue recordValue = SectionsEditor.this.getGrid().getStore().findModelWithKey(context.getActiveId()).get(DOC_CFG_ID);
							request.addParameter("DocCfgID", recordValue.getId());
							request.addParameter("FieldName", fieldName);
							request.addParameter("ID", context.getActiveId());
							request.addParameter("ObjType", context.getObjType());
							DocumentsConfigRpc.Async.getRecordValuesFromAttributes(request, query, new AsyncCallbackComposite<RecordValue[]>(callback) {
								@Override
								protected void success(RecordValue[] result) {
									// Returned ids are bit indexes; turn them into bit masks
									for (RecordValue rv : result) {
										// Example: id "3" becomes "8" (1 << 3); ids that
										// SafeUtils.toInteger yields null for stay as they are.
										// Java masks shift distances to five bits, so index 31
										// gives a negative mask and 32 gives 1.
										Integer bitIndex = SafeUtils.toInteger(rv.getId());
										if (bitIndex != null) {
											rv.setId(String.valueOf(1 << bitIndex));
										}
									}
									super.success(result);
								}
							});
						}
					}
				});
		}
	}
	private final DocumentSectionsTree tree;
	private final SectionsEditor sectionsEditor;
	private DocumentSectionsTree.DocumentSectionsTreeContext documentSectionsTreeContext;

	public	DocumentSectionsEditor(DocumentsConfigView.DocumentConfigContext documentConfigContext) {
		// Shared by the tree, the editor's runtime context and the handlers below; the selection
		// handler is where its active id is written.
		this.documentSectionsTreeContext = new DocumentSectionsTree.DocumentSectionsTreeContext(String.valueOf(24052), documentConfigContext);
		// sectionsEditor is assigned further down; these handlers read the field when they fire,
		// not when they are registered.
		tree = new DocumentSectionsTree(documentSectionsTreeContext){
			@Override
			protected void afterSectionChecked(TreeItem model) {
				super.afterSectionChecked(model);
				sectionsEditor.refreshEditor();
			}
		};
		// Object groups load once the groups grid's view is ready, not in the constructor.
		tree.getGroupsTreeGrid().addViewReadyHandler(event -> tree.loadObjectGroups(null, null));
		tree.addSelectionChangedHandler(new SelectionChangedEvent.SelectionChangedHandler<TreeItem>() {
			@Override
			public void onSelectionChanged(SelectionChangedEvent<TreeItem> event) {
				// The context is updated before the refresh so the editor sees the newly selected
				// id.
				documentSectionsTreeContext.setActiveId(tree.getSelectedItemId());
				sectionsEditor.refreshEditor();
			}
		});
		tree.setHeadingText("Наименование секции");
		sectionsEditor = new SectionsEditor(documentSectionsTreeContext);
		// Runs each time the editor reports an initialized grid; record changes and updates in
		// that grid then make the tree recompute its check states.
		sectionsEditor.addGridInitializedEventHandler(e->{
			e.getGrid().addRecordSetGridChangeRecordEventHandler(e1-> tree.refreshTreeItemCheckStates());
			e.getGrid().addAfterUpdateRecordEventHandler(e2-> tree.refreshTreeItemCheckStates());
		});
		AbiBorderLayoutContainer container = new AbiBorderLayoutContainer();
		BorderLayoutContainer.BorderLayoutData layoutData = new BorderLayoutContainer.BorderLayoutData();
		// West pane is 300 wide, with a splitter, floatable, and a 2-pixel margin.
		layoutData.setSize(300);
		layoutData.setFloatable(true);
		layoutData.setSplit(true);
		layoutData.setMargins(new Margins(2));
		container.setWestWidget(tree, layoutData);
		// A fresh layout data object keeps the west pane's size, split and float settings off the
		// centre pane.
		layoutData = new BorderLayoutContainer.BorderLayoutData();
		layoutData.setMargins(new Margins(2));
		container.setCenterWidget(sectionsEditor, layoutData);
		initWidget(container);
	}

	/**
	 * As a config tab, a refresh only recomputes the tree's check states; the grid reloads through
	 * the selection and section-check handlers.
	 */
	@Override
	public void refreshEditor() {
		tree.refreshTreeItemCheckStates();
	}
}
