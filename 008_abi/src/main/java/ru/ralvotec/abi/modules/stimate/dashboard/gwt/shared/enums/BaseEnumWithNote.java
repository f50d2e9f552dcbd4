/*
 * Lets an enum supply display text in place of its name.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums;

public interface BaseEnumWithNote {

    public String note();
}
