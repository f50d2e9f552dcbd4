/*
 * Declares localized texts for the reference-book screens; INSTANCE comes from GWT.create on the
 * client and is null elsewhere.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface RefBookMessages extends Messages {
    RefBookMessages INSTANCE = GWT.isClient() ? GWT.create(RefBookMessages.class) : null;
    String navigationItemTitle();
    String refBookGroupsHeading();
    String paramHistory();
    String setParamValue();
    String loadingData();
}
