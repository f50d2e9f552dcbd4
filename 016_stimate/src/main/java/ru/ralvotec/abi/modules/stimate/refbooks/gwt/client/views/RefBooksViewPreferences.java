/*
 * Grid preferences for the reference book view, stored under the node name "refBooks" and keyed by
 * refBookKey.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridViewPreferences;

class RefBooksViewPreferences extends GridViewPreferences {
    private static final String NODE_NAME = "refBooks";

    RefBooksViewPreferences(final String refBookKey) {
        super(NODE_NAME, NODE_NAME, refBookKey);
    }
}
