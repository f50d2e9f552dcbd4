/*
 * Parameter metadata built on StimateFieldMetadata: the constructor calls setParamOptions(true),
 * and isDetalization tests one bit of the inherited options mask.
 */
package ru.ralvotec.abi.gateway.core.model;

import ru.ralvotec.abi.gateway.core.stiml.ParamMetadataMapper;
import ru.ralvotec.abi.gateway.protocol.stiml.mapper.annotations.StimlNodeMapper;

@StimlNodeMapper(ParamMetadataMapper.class)
public class ParamMetadata extends StimateFieldMetadata {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default Java serialization skips it and a deserialized copy reads false.
     */
    private transient boolean disabled;
    private String selection;

    public ParamMetadata() {
        setParamOptions(true);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * Nonzero only when the ParamSetOption_Detalization bit is set in options.
     */
    public boolean isDetalization() {
        return (StimateOptions.ParamSetOption_Detalization & options) != 0;
    }

    public String getSelection() {
        return selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }
}
