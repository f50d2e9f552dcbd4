/*
 * Row model for the extended filter. It holds the parameter metadata, the chosen comparison
 * operation, the list of operations offered, and flags for rows that are extra conditions added
 * under a parameter. An extra-condition row carries a uuid that makes its id unique, and it shows
 * an empty name.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.filter;

import java.util.Collections;
import java.util.List;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.document.model.FilterExpressionOperation;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;

class ExtendedFilterProperty extends StimateFieldProperty {
    /**
     * Starts as NoOp rather than null; the setter still accepts null, and isOperationNullOrNoOp
     * treats both cases alike.
     */
    private FilterExpressionOperation operation = FilterExpressionOperation.NoOp;
    /**
     * An empty list means no operation can be chosen, and isSupportsOperations reports exactly
     * that.
     */
    private List<FilterExpressionOperation> operations = Collections.emptyList();

    private boolean additionalCondition;
    private String uuid;
    private boolean supportsAdditionalConditions;

    ExtendedFilterProperty(StimateFieldMetadata metadata) {
        super(metadata);
    }

    public String getId() {
        // For example, metadata id "amount" with uuid "u1" gives "amount-u1", and without a uuid
        // it gives plain "amount", so several conditions on one parameter get distinct ids.
        return getMetadata().getId() + (getUuid() != null ? "-" + getUuid() : "");
    }

    public FilterExpressionOperation getOperation() {
        return operation;
    }

    public void setOperation(FilterExpressionOperation operation) {
        this.operation = operation;
    }

    public boolean isAdditionalCondition() {
        return additionalCondition;
    }

    public void setAdditionalCondition(boolean extension) {
        this.additionalCondition = extension;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String extensionUuid) {
        this.uuid = extensionUuid;
    }

    public boolean isSupportsAdditionalConditions() {
        return supportsAdditionalConditions;
    }

    public void setSupportsAdditionalConditions(boolean extendable) {
        this.supportsAdditionalConditions = extendable;
    }

    public boolean isSupportsOperations() {
        return !operations.isEmpty();
    }

    @Override
    public ParamMetadata getMetadata() {
        return (ParamMetadata) super.getMetadata();
    }

    @Override
    public String getName() {
        // Extra-condition rows return an empty name, so they appear without repeating the
        // parameter name.
        return additionalCondition ? "" : super.getName();
    }

    public List<FilterExpressionOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<FilterExpressionOperation> operations) {
        this.operations = operations;
    }

    public boolean isOperationNullOrNoOp() {
        return operation == null || operation == FilterExpressionOperation.NoOp;
    }

    public boolean isValueNullOrEmpty() {
        // Checks for null first, so isNullOrEmpty is called only on a value that is present.
        return getValue() == null || getValue().isNullOrEmpty();
    }

    /**
     * Reads the metadata through the ParamMetadata cast of getMetadata above.
     */
    public boolean isSettingsParameter() {
        return this.getMetadata() != null;
    }
}
