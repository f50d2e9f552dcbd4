/*
 * Immutable holder that pairs a field name and a short name with a numeric field type code, which
 * it stores raw rather than as an enum.
 */
package ru.ralvotec.abi.stimate.birt.oda.impl.model;

public class DocumentFieldMetadata {

    private final String fieldName;
    private final int documentFieldDataType;
    private final String shortName;

    /**
     * The parameter order differs from the field order: the short name comes second and the type
     * code comes last.
     */
    public DocumentFieldMetadata(String fieldName, String shortName, int documentFieldDataType) {
        this.fieldName = fieldName;
        this.shortName = shortName;
        this.documentFieldDataType = documentFieldDataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getDocumentFieldDataType() {
        return documentFieldDataType;
    }

    public String getShortName() {
        return shortName;
    }
}
