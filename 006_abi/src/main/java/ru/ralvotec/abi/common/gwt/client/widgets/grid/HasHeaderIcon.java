/*
 * Supplies an image resource to show as an icon in a header.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.grid;

import com.google.gwt.resources.client.ImageResource;

public interface HasHeaderIcon {
	 ImageResource getHeaderIcon();
}
