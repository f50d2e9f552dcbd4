package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

/**
 * техническое хранение объектного типа
 */
public interface HasObjType {
    /**
     * Object type kept for internal use.
     */
    String getObjType();
}
