package ru.ralvotec.abi.modules.error.gwt.client.extensions;

import ru.ralvotec.abi.modules.error.gwt.client.extensions.points.ErrorExtensionPoints;
import ru.ralvotec.abi.workspace.extensions.BaseExtensionsGroup;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

/**
 * Вызов расширений модуля ошибок.
 */
public class ErrorExtensions extends BaseExtensionsGroup<ErrorExtensions> {

    /**
     * Каждое зарегистрированное расширение дополняет одни и те же сведения об исключении.
     */
    public void extendExceptionInfo(Throwable exception, ExceptionInfo exceptionInfo) {
        apply(ErrorExtensionPoints.UNHANDLED_EXCEPTION_EXTENDER, exception, exceptionInfo);
    }
}
