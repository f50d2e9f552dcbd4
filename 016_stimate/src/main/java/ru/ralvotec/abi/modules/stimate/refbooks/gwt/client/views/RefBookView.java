/*
 * Builds a reference-book grid from table metadata and wires together a RecordSetContext, a
 * RecordSetControl and a GridRecordSetView2, all created in the constructor. Optional view
 * preferences adjust the metadata first and are bound to the grid once it exists. A
 * StimateRuntimeContext follows the grid selection, and the RPC request builder carries it, so
 * server requests such as the context-menu fetch see the current record. Subclasses change the
 * actions, columns, icons, menu and request builder through the protected factory methods. These
 * run inside the constructor, so their overrides must not depend on subclass fields.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.sencha.gxt.core.client.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.actions.ActionsList;
import ru.ralvotec.abi.common.gwt.client.widgets.LoadableAbiMenu;
import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.core.model.BaseToolMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.events.UpdateStatusBarEvent.UpdateStatusBarEventHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateToolsBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferencesManager;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetGridViewActionsSupport;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.nfarefbook.RefBookRpcRequestBuilder;
import ru.ralvotec.common.shared.util.Lists;

public class RefBookView<T extends BaseTableMetadata<?>> implements IsWidget {
	
	/**
	 * Constructor inputs. The status-bar handler and preferences may be null, and the view then
	 * skips that binding.
	 */
	public static class RefBookSettings<T extends BaseTableMetadata<?>> {
		private final String module;
		private final T metadata;
		private final StimateRuntimeContext masterContext;
		private final UpdateStatusBarEventHandler statusBarBinding;
		private final RefBooksViewPreferences preferences;
		
		/**
		 * Constructor with preferences = null
		 */
		public RefBookSettings(final String module, final T metadata, final StimateRuntimeContext masterContext, final UpdateStatusBarEventHandler statusBar) {
			this(module, metadata, masterContext, statusBar, null);
		}
		public RefBookSettings(final String module, final T metadata, final StimateRuntimeContext masterContext, final UpdateStatusBarEventHandler statusBar, final RefBooksViewPreferences preferences) {
			super();
			this.module = module;
			this.metadata = metadata;
			this.masterContext = masterContext;
			this.statusBarBinding = statusBar;
			this.preferences = preferences;
		}

		public String getModule() {return module;}
		public T getMetadata() {return metadata;}
		public StimateRuntimeContext getMasterContext() {return masterContext;}
		public UpdateStatusBarEventHandler getStatusBarBinding() {return statusBarBinding;}
		public RefBooksViewPreferences getPreferences() {return preferences;}
	}
	
	
	protected final T metadata;
	protected final RecordSetContext<T> recordSetContext;
	protected final RecordSetControl recordSetControl;
	protected final GridRecordSetView2 gridRecordSetView;
	protected final String module;
	protected final StimateRuntimeContext runtimeContext;
	protected RefBookRpcRequestBuilder<StimateRuntimeContext> requestBuilder;
	
	
	public RefBookView(final RefBookSettings<T> settings) {
		metadata = settings.getMetadata();
		module = settings.getModule();
		
		GridViewPreferencesManager gridPreferencesManager = null;
		RefBooksViewPreferences preferences = settings.getPreferences();
		// Without preferences no manager exists, so both the metadata preprocessing and the later
		// grid binding are skipped.
		if( null!=preferences ) {
			gridPreferencesManager = GridViewPreferencesManager.of(preferences);
			gridPreferencesManager.preprocessMetadata(metadata);
		}
		
		// Called before runtimeContext and recordSetControl are assigned, so an override must not
		// use them.
		recordSetContext = createRecordSetContext();
		recordSetContext.setAddIdToSaveRequest(true);
		recordSetContext.setAutoSave(true);
		// Must come before createRpcRequestBuilder below, which passes runtimeContext into the
		// builder.
		runtimeContext = new StimateRuntimeContext(metadata.getObjType(), settings.getMasterContext());
		// The field requestBuilder is assigned inside the argument, so it is set before any menu
		// load calls it.
		recordSetControl = new RecordSetControl(
				requestBuilder = createRpcRequestBuilder(), 
				recordSetContext);
		recordSetContext.setActions(createActions());
		// Registers the updateActions hook, which subclasses can override.
		recordSetContext.setActionsUpdater( this::updateActions );
		recordSetContext.setMenu(createMenu(
				recordSetContext.getActions(), 
				createMenuLoader(false))
				);
		//bind update status handler
		final UpdateStatusBarEventHandler statusBarBinding = settings.getStatusBarBinding();
		if( null != statusBarBinding ) {
			recordSetControl.addUpdateStatusBarEventHandler(statusBarBinding);
		}
		//bind selection change to runtimeContext
		recordSetControl.addSelectionChangedHandler(e->{
			runtimeContext.setSelectedIds(RecordUtils.getIds(e.getSelection()).toArray(new String[0]));
			final Record ar = recordSetControl.getSelectedItem();
			runtimeContext.setActiveId( null!=ar? ar.getRecordId(): null);
		});
		
		// Built only for its effect on recordSetControl; the instance itself is not kept.
		new RecordSetGridViewActionsSupport(recordSetControl);
		
		gridRecordSetView = new GridRecordSetView2( recordSetControl.getStimateLoader(), recordSetContext, createColumnConfigFactory());
		if( null!=gridPreferencesManager) {
			// Needs the finished grid view, so it runs after gridRecordSetView is built.
			gridPreferencesManager.bindGrid(gridRecordSetView, recordSetControl);
		}
		recordSetControl.setView(gridRecordSetView);
		gridRecordSetView.setBorders(true);
	}
	protected ActionsList createActions() {
		return new ActionsList();
	}
	protected RecordSetGridColumnConfigsFactory createColumnConfigFactory() {
		return new RecordSetGridColumnConfigsFactory();
	}
	protected RecordSetContext<T> createRecordSetContext() {
		RecordSetContext<T> rsc = new RecordSetContext<>(metadata);
		// Builds the icon list in a fixed order: external-key state, then ImageIndex, then
		// additionalIcons. For example, ExternalKey "-1" with ImageIndex "12" gives ["3", "12"],
		// and an ExternalKey of "5" gives "54" first.
		rsc.setExternalIconProvider((record)->{
			List<String> icons = new ArrayList<>();
			if( null != record ) {
				if (record.hasAttribute("ExternalKey") ) {	                	
					// Util.parseInt falls back to 0 when the text does not parse, and 0 adds no
					// sync icon.
					int extKey = Util.parseInt(record.getId("ExternalKey"), 0); 
					if (-1 == extKey) {//Требуется синхронизация объекта
						icons.add("3");
					}	else if (extKey > 0) {// Синхронизированный объект
						icons.add("54");
					}	                	
				}
				if (record.hasAttribute("ImageIndex") ) {
					final String img = record.getText("ImageIndex");
					if ( !Strings.isNullOrEmpty(img)) {
						icons.add(img);
					}
				}
				List<String> aIcons = additionalIcons(record);
				if( ! Lists.isNullOrEmpty(aIcons)) {
					icons.addAll( aIcons);
				} 
			} 
			// Returns null rather than an empty array when no icon applies, including for a null
			// record.
			return icons.isEmpty()? null: icons.toArray(new String[0])  ;
		});
		return rsc;
	}
    /**
     * Hook for subclass icons. The default adds none, and a null or empty list is ignored.
     */
    protected List<String> additionalIcons(final Record record) {
    	return Collections.emptyList();
    }
	/**
	 * Sets the loader only when one is given. Separator checking is turned on for the loaded
	 * items.
	 */
	protected LoadableAbiMenu createMenu( ActionsList actions, LoadableAbiMenu.MenuLoader loader) {
		final LoadableAbiMenu menu = new LoadableAbiMenu();
		if( null != loader) menu.setLoader(loader);
		menu.setCheckSeparator(true);
		return menu;
	}
	/**
	 * Fetches the menu each time it loads, using the record selected at that moment, or null when
	 * none is selected. forceStartSeparator is passed to StimateToolsBuilder.
	 */
	protected LoadableAbiMenu.MenuLoader createMenuLoader(final boolean forceStartSeparator) {
		return ( callback) ->{
			final Record activeRecord = recordSetControl.getSelectedItem();
			final boolean notNull = activeRecord!= null;
			StimateCommonRpc.Async.getMenuMetadatas(requestBuilder.createGetBookContextMenuRequest(
					notNull? activeRecord.getRecordId(): null), 
				new BaseAsyncCallback<BaseToolMetadata[]>(){
	
					@Override
					protected void onAny(BaseToolMetadata[] menuMetadatas,Throwable caught) {
						
						final List items = new ArrayList<>();
						// On an RPC failure or an empty result, the callback still receives an
						// empty list, so the menu finishes loading.
						if( null == caught && !Lists.isNullOrEmpty(menuMetadatas ) ) {					
							items.addAll( new StimateToolsBuilder()
									.metadatas(menuMetadatas)
									.forceStartSeparator(forceStartSeparator)
									.selectHandler(btm->{
										// Picking a menu item sends that tool's id to
										// recordSetControl.
										recordSetControl.handleToolButtonAction(btm.getId());
									})							
									.buildAsMenuItems()
									);							
						}
						callback.onSuccess(items);
					}
	
			});
		};
	}
	/**
	 * Empty hook, reached through the actions updater registered in the constructor.
	 */
	protected void updateActions(ActionsList actions) {
	}
	
	
	
	
	
	/**
	 * Requests go to the handler named "HandleTable" in this module and carry the shared
	 * runtimeContext, so they reflect the current selection.
	 */
	protected RefBookRpcRequestBuilder<StimateRuntimeContext> createRpcRequestBuilder() {
		return new RefBookRpcRequestBuilder<>(module, "HandleTable", runtimeContext);
	}

	public RecordSetControl getRecordSetControl() {return recordSetControl;}
	public GridRecordSetView2 getGridRecordSetView() {return gridRecordSetView;}
	public RecordSetContext<T> getRecordSetContext() {return recordSetContext;}

	/**
	 * The grid view is the only widget this view shows.
	 */
	@Override
	public Widget asWidget() {
		
		return gridRecordSetView.asWidget();
	}

	public StimateRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	
}
