/*
 * Turns each detail metadata entry of a reference-book record into a concrete detail view.
 * createDetailView checks the metadata's runtime type first, then its grid, CLSID or object type.
 * It hands the constructor's module, master context and parent record-set control to the views it
 * builds. A "search" detail is served by the view stored through setSearchView, so that setter has
 * to run before such a detail is created. Anything unmatched becomes a label that shows the
 * metadata.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets;

import java.util.Objects;

import ru.ralvotec.abi.gateway.common.model.StimateRuntimeContext;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RefBookNoteDetailMetadata;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.DetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseAddressPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.BaseDetalization;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.LabelDetailView;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.OrganizationAddressPanel;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetControl;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.DocumentGridDetailView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBookDescriptionDetailView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBookGridDetailView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBookNoteDetailView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBookParamsGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.SearchView;

public class RefBookDetalization extends BaseDetalization<BaseTableMetadata<?>>{
	
	public static final String DESCRIPTION_CAPTION = "Описание";
	public static final String DESCRIPTION_OBJTYPE = "description";
	
	/**
	 * Module name handed to the params grid, note and description views.
	 */
	private final String module;
	private final StimateRuntimeContext masterContext;
	/**
	 * Shared with the note and description views as is; grid details get it wrapped by
	 * RecordSetControl.asMasterHandler.
	 */
	private final RecordSetControl parentRecordSetControl;
	
	/**
	 * Stays null until setSearchView is called; while null, a "search" detail gets the error label
	 * instead.
	 */
	private SearchView searchView;
	
	
	public RefBookDetalization(BaseTableMetadata<?>[] detailMetadatas, StimateRuntimeContext masterContext,
			RecordSetControl parentRecordSetControl, String module) {
		super(detailMetadatas);
		this.module = module;
		this.masterContext = masterContext;
		this.parentRecordSetControl = parentRecordSetControl;
	}

	public SearchView getSearchView() {
		return searchView;
	}

	public void setSearchView(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	protected DetailView createDetailView(BaseTableMetadata<?> detailMetadata) {
		if (detailMetadata instanceof RefBookDetailMetadata) {
			RefBookDetailMetadata detail = (RefBookDetailMetadata) detailMetadata;
			if(detail.getGrid()!=null){
				return new RefBookGridDetailView(detail, masterContext, RecordSetControl.asMasterHandler(parentRecordSetControl));
			}
			// Without a grid, getClsid() must be non-null, since equals is called on it.
			if (detail.getClsid().equals("{D8402CE6-6582-4F0D-A82D-C2D9CA73F79E}")) {
				return createParamsPanel(module, detail);
			} else if (detail.getClsid().equals("{AE5A67E0-EBEB-11D5-900D-000021E6A31F}")) {
				return createAddressPanel();
			} else if (detail.getClsid().equals("{48C155C0-1336-11D6-9CF2-DB1D5BC3046D}")) {
				// The documents detail takes its object type from the metadata and its section id
				// from the master context.
				return new DocumentGridDetailView(null, 
						DocumentContext.forDetails(detail.getObjType(), masterContext.getSectionId(), null), null, false);
			}
		} else if (detailMetadata instanceof RefBookNoteDetailMetadata){
			return new RefBookNoteDetailView(module, "", (RefBookNoteDetailMetadata) detailMetadata, parentRecordSetControl);
		} else if (DESCRIPTION_OBJTYPE.equals(detailMetadata.getObjType())) {
			return new RefBookDescriptionDetailView(module, parentRecordSetControl);
		} else if(Objects.equals("search", detailMetadata.getObjType()) && getSearchView()!=null){
			return searchView;
		}
		// Fallback for every unmatched case; the metadata's string form goes into the message so
		// the failing entry can be seen.
		return new LabelDetailView("Ошибка определения типа детализации. Метаданные: \r\n" + detailMetadata);
	}	
	
	private BaseAddressPanel createAddressPanel(){
		BaseAddressPanel addr = new OrganizationAddressPanel();
		addr.ensureDebugId("refBookAddressPanel");
		return addr;
	}
	
	private RefBookParamsGrid createParamsPanel(String parentModule, RefBookDetailMetadata detailMetadata){
		return new RefBookParamsGrid(parentModule, detailMetadata);
	}

}
