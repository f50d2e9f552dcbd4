/*
 * Sets the inherited caption and objType fields from its constructors; the one-argument form
 * passes null as objType, and the no-argument form assigns neither.
 */
package ru.ralvotec.abi.gateway.core.model;

public class SimpleTableMetadata extends BaseTableMetadata {
    private static final long serialVersionUID = 1L;

    public SimpleTableMetadata(final String caption, final String objType) {
        this.caption = caption;
        this.objType = objType;
    }

    public SimpleTableMetadata(final String caption) {
        this(caption, null);
    }

    public SimpleTableMetadata() {
    }
}
