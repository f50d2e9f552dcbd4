/*
 * Builds the recycle-bin filter panel, whose property grid collects one search value per field
 * described by the ParamMetadata array. The grid seeds a map with every field name, fills its
 * property store from the same metadata, and overwrites the map entry each time a property is
 * edited. Simple-typed fields store the entered text, with non-empty dates reformatted; other
 * fields store the chosen id. Combo-box fields with no fixed value list fetch their choices
 * through a "recycle" / "GetParamValues" RPC. Callers read the map through getSearchCriteria, and
 * applyFilter hands control to the FilterHandler.
 */
package ru.ralvotec.abi.modules.stimate.recycle.gwt.client.view.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;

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
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.common.gwt.client.util.FormatUtils;
import ru.ralvotec.common.shared.util.EnumUtils;

public class RecycleFilterPanel extends SimpleStimateFilterPanel<StimateFieldProperty> {

    private static class RecycleFilterGrid extends SimpleStimatePropertiesGrid<StimateFieldProperty>{
        /**
         * Keyed by metadata field name; a value stays null until that field is edited, and
         * duplicate field names share one key.
         */
        private Map<String, String> searchCriteria;
        private ParamMetadata[] paramMetadata;

        /**
         * Supplies combo-box values for one field; pageInfo and query are not sent, so each load
         * asks for the whole value list of that field.
         */
        private static class RecycleFilterRpcProxy extends RecordValuesRpcProxy {
            private final String fieldName;

            private RecycleFilterRpcProxy(String fieldName) {
                this.fieldName = fieldName;
            }

            @Override
            protected void doLoad(RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                StimateCommonRpc.Async.sendCommandReturnRecordValuesFromRawAttribute(
                        new RpcRequest("recycle", "GetParamValues")
                                .addParameter("FieldName", fieldName),
                        null,
                        callback
                );
            }
        }

        RecycleFilterGrid(ParamMetadata[] paramMetadata) {
            super(PropertyGridHelper.createPropertyStore(), "recycle");
            this.paramMetadata = paramMetadata;
            // Sized to the metadata count so seeding all fields fits the initial capacity.
            this.searchCriteria = new HashMap<>(paramMetadata.length);
            // Seeding puts every field in the map up front, so the key set is complete even before
            // any edit.
            for (ParamMetadata paramMetadataItem : this.paramMetadata) {
                this.searchCriteria.put(paramMetadataItem.getFieldName(), null);
            }
        }

        public Map<String,String> getSearchCriteria() {
            return searchCriteria;
        }

        @Override
        protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
            // Filling is synchronous, so success is reported straight away.
            PropertyGridHelper.fillProperyStore(propertiesGrid,paramMetadata,true);
            callback.onSuccess(null);
        }

        @Override
        protected void setPropertyValue(StimateFieldProperty fieldProperty, String id, String text, Integer checkState, Integer listIndex,
                                        boolean textChanged, final AsyncCallback<RecordValueFiltered> callback) {
            // Null or empty text skips reformatting and is stored as is; other date text is
            // converted between StimateFormats.DATE_TEXT_FORMAT and
            // ClientFormats.DATE_TEXT_FORMAT.
            if (!Strings.isNullOrEmpty(text) && StimateFieldMetadataUtils.isDateType(fieldProperty.getMetadata()))
                text = FormatUtils.reformat(StimateFormats.DATE_TEXT_FORMAT, ClientFormats.DATE_TEXT_FORMAT, text);
            // For a simple type the visible text is the criterion, for anything else the id.
            // Success passes null, so no filtered value goes back to the grid.
            this.searchCriteria.put(fieldProperty.getMetadata().getFieldName(),StimateFieldMetadataUtils.isSimpleType(fieldProperty.getMetadata())?text:id);
            callback.onSuccess(null);
        }

        @Override
        protected PropertyFieldCell createFieldCell(final StimateFieldProperty prop) {
            final PropertyFieldCell fieldCell = super.createFieldCell(prop);
            // checkBit tests the comboBox flag in the edit-style bitmask, and the remote proxy is
            // attached only when no values are predefined.
            if (prop.getMetadata().getValues() == null &&
                EnumUtils.checkBit(EditStyle.comboBox, prop.getMetadata().getEditor().getEditStyle())){
                fieldCell.setValuesRpcProxy(new RecycleFilterRpcProxy(prop.getMetadata().getFieldName()));
            }
            return fieldCell;
        }
    }

    public RecycleFilterPanel(ParamMetadata[] paramMetadata, FilterHandler filterHandler) {
        super(filterHandler, new RecycleFilterGrid(paramMetadata), true);
    }

    public Map<String, String> getSearchCriteria() {
        // The cast matches what the constructor passes to the superclass as the grid.
        return ((RecycleFilterGrid)propertiesGrid).getSearchCriteria();
    }

    @Override
    public void applyFilter() {
        // Passes straight to the handler without checking the criteria first.
        this.filterHandler.applyFilter();
    }
}
