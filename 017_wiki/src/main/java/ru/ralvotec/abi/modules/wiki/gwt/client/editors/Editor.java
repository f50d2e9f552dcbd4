/*
 * Contract for a wiki page editor: a string value plus a displayable widget.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.editors;

import com.google.gwt.user.client.TakesValue;
import com.google.gwt.user.client.ui.IsWidget;

public interface Editor extends TakesValue<String>, IsWidget {
}
