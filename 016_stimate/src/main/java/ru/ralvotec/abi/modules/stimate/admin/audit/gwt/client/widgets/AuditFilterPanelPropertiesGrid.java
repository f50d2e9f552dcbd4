/*
 * Holds the audit filter's field values on the client. It shows one property row per ParamMetadata
 * and records each entered value in a map keyed by field name, which AuditFilterPanel reads when
 * applying the filter; edits are not saved anywhere else. The store is filled locally from the
 * metadata. Combo-box fields without a fixed value list get their choices from the server through
 * a GetAuditParamValues command.
 */
package ru.ralvotec.abi.modules.stimate.admin.audit.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataUtils;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.ClientFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.shared.util.EnumUtils;

public class AuditFilterPanelPropertiesGrid extends SimpleStimatePropertiesGrid<StimateFieldProperty>  {

	public AuditFilterPanelPropertiesGrid(String path, ParamMetadata[] params) {
		super(PropertyGridHelper.createPropertyStore(), path);
		paramMetadata = params;

		// Each field starts with a key in the map, null unless set, so the filter request lists
		// all fields; a repeated field name keeps the last entry.
		searchCriteria = new HashMap<>(paramMetadata.length);
		for (ParamMetadata fm : paramMetadata) {
			// StartDate defaults to today: the metadata value gets the yyyy-MM-dd form while the
			// criteria map gets dd.MM.yyyy. The setValue call changes the ParamMetadata objects
			// the caller passed in.
			if ("StartDate".equals(fm.getFieldName())) {
				Date now = new Date();
				fm.setValue(DateTimeFormat.getFormat("yyyy-MM-dd").format(now));
				searchCriteria.put(fm.getFieldName(), DateTimeFormat.getFormat("dd.MM.yyyy").format(now));
			} else {
				searchCriteria.put(fm.getFieldName(), null);
			}
		}
	}

	public Map<String, String> getSearchCriteria() {
		return searchCriteria;
	}

	@Override
	protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> grid, AsyncCallback<Void> callback) {
		// Loading works from the stored metadata alone, so the callback succeeds at once with no
		// server call.
		PropertyGridHelper.fillProperyStore(grid, paramMetadata, true);
        callback.onSuccess(null);
	}

	@Override
	protected void setPropertyValue(StimateFieldProperty fp, String id, String text, Integer checkState, Integer listIndex,
			boolean customValue, AsyncCallback<RecordValueFiltered> callback) {
		// Non-empty dates are converted from the StimateFormats text format to the ClientFormats
		// one before storing; null or empty text is stored as is.
		if (!Strings.isNullOrEmpty(text) && StimateFieldMetadataUtils.isDateType(fp.getMetadata())) {
			text = FormatUtils.reformat(StimateFormats.DATE_TEXT_FORMAT, ClientFormats.DATE_TEXT_FORMAT, text);
		}
		searchCriteria.put(fp.getMetadata().getFieldName(), text);
		// Nothing goes to the server here; an empty RecordValueFiltered just completes the edit.
		callback.onSuccess(new RecordValueFiltered());
	}

	private ParamMetadata[] paramMetadata;
	private Map<String, String> searchCriteria;

    @Override
    protected PropertyFieldCell createFieldCell(final StimateFieldProperty prop) {
    	PropertyFieldCell cell = super.createFieldCell(prop);
    	// Only combo-box fields with no predefined value list get the server-backed proxy; other
    	// cells keep what the base class sets up.
    	if (
    			prop.getMetadata().getValues() == null &&
    			EnumUtils.checkBit(EditStyle.comboBox, prop.getMetadata().getEditor().getEditStyle())) {
    		cell.setValuesRpcProxy(new AuditParamValuesRpcProxy(prop.getMetadata().getFieldName()));
    	}
        return cell;
    }

	private final class AuditParamValuesRpcProxy extends RecordValuesRpcProxy {
		private final String fieldName;
		private AuditParamValuesRpcProxy(String fieldName) {
			this.fieldName = fieldName;
		}
		@Override
		protected void doLoad(RecordSetPageInfo pageInfo, String serializedParams, AsyncCallback<RecordValue[]> callback) {
			StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(
					new RpcRequest("audit", "GetAuditParamValues")
						.addParameter("FieldName", fieldName),
					null, callback);
		}
	}

}
