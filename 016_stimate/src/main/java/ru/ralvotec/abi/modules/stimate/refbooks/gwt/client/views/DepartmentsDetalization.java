/*
 * Adds a departments-specific detail view to the classifier detalization for the "departments"
 * module. When the base detail view builds no widget for a tab whose CLSID parameter matches one
 * fixed value, it shows a GradesView for the selected master record instead.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.google.gwt.user.client.ui.IsWidget;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;

public class DepartmentsDetalization extends BaseClassifierDetalization {

	
	/**
	 * Falls back to GradesView only when the base createView returns null.
	 */
	private static class DepartmentsDetalView extends BaseDetailView {


		DepartmentsDetalView(BaseTableMetadata<?> metadata, String module, String token, String sectionId, String masterObjType) {
			super(metadata, module, token, sectionId, masterObjType);
		}


		@Override
		protected IsWidget createView(Record masterModel, Map<String, String> params) {
			IsWidget view = super.createView(masterModel, params);
			
			// A non-null base result always wins, even when the CLSID matches. The master record's
			// id is passed to GradesView as the department id.
			if (view == null && "{C3A20435-640D-4653-A821-C6C6E76A1B63}".equals(params.get("CLSID"))) {
				return new GradesView(sectionId, masterModel.getRecordId());
			}
			
			return view;
		}
		
	}

	
	public DepartmentsDetalization(String[] details, String sectionId, String masterObjType) {
		super("departments", "GetParamSection", details, sectionId, masterObjType);
		
	}

	@Override
	protected BaseDetailView createDetailView(BaseTableMetadata<?> detailMetadata) {
		return new DepartmentsDetalView(detailMetadata, module, token, sectionId, masterObjType);
	}
	
}
