/*
 * Declares a class with no fields or methods.
 */
package ru.ralvotec.abi.common.gwt.client.ui.builders;

public class ContentPanelBuilder {

}
