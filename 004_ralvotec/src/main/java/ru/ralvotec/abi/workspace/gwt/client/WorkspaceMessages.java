package ru.ralvotec.abi.workspace.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

/**
 * Некоторые возможные сообщения рабочего пространства
 *
 */
public interface WorkspaceMessages extends Messages {

    /**
     * Created through deferred binding; the text of each message comes from the localisation
     * properties files.
     */
    WorkspaceMessages INSTANCE = GWT.create(WorkspaceMessages.class);

    /**
     * Заголовок для сообщения
     */
    String errorTitle();

    /**
     * Заголовок для сообщения
     */
    String alertTitle();

}
