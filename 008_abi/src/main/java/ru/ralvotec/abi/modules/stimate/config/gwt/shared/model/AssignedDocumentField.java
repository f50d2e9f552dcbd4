/*
 * Serializable holder for a document field bound to a column. It carries the field id, the column
 * id and a numeric data type, plus optional module and reference book ids. Every value is a boxed
 * Integer that starts as null and is set through plain setters.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.shared.model;

import java.io.Serializable;

/**
 * Описание поля документа, привязанного к колонке.
 */
public class AssignedDocumentField implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer fieldId;

    private Integer columnId;

    /**
     * Kept as a nullable Integer code rather than an enum, so an unset type stays null.
     */
    private Integer dataType;

    /**
     * ID модуля
     */
    private Integer moduleId;

    /**
     * ID справочника
     */
    private Integer refBookId;

    public Integer getFieldId() {
        return this.fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public Integer getColumnId() {
        return this.columnId;
    }

    public void setColumnId(Integer columnId) {
        this.columnId = columnId;
    }

    public Integer getDataType() {
        return this.dataType;
    }

    public void setDataType(Integer dataType) {
        this.dataType = dataType;
    }

    public Integer getModuleId() {
        return this.moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public void setRefBookId(Integer refBookId) { this.refBookId = refBookId; }
    public Integer getRefBookId() { return this.refBookId; }


}
