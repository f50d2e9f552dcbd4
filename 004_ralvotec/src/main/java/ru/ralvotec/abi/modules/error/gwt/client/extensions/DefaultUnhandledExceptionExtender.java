/*
 * Adds four entries to the context map of an unhandled client exception: the current time as
 * day.month.year hours:minutes:seconds, the current user name, the page URL and the browser user
 * agent. Each call to consume writes the same four keys.
 */
package ru.ralvotec.abi.modules.error.gwt.client.extensions;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.Window;

import java.util.Date;

import ru.ralvotec.abi.modules.error.gwt.client.extensions.points.UnhandledExceptionExtenderExtension;
import ru.ralvotec.abi.modules.security.gwt.client.ClientSecurity;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

/**
 * Общий контекст ошибки: время, пользователь, адрес страницы и браузер.
 */
public class DefaultUnhandledExceptionExtender implements UnhandledExceptionExtenderExtension {

    private static final DateTimeFormat TIME_FORMAT = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss");

    @Override
    public void consume(Throwable exception, ExceptionInfo exceptionInfo) {
        exceptionInfo.getContext().put("Время", TIME_FORMAT.format(new Date()));
        // The user name comes from the shared ClientSecurity instance, whose context starts as a
        // default SecurityContext until init replaces it.
        exceptionInfo.getContext().put("Пользователь", ClientSecurity.get().getSecurityContext().getUserName());
        exceptionInfo.getContext().put("url", Window.Location.getHref());
        exceptionInfo.getContext().put("Браузер", Window.Navigator.getUserAgent());
    }
}
