/*
 * Registers the error module's one extension point under a string key as a two-argument consumer
 * point, and offers a typed method for attaching unhandled-exception extenders to that key.
 */
package ru.ralvotec.abi.modules.error.gwt.client.extensions.points;

import ru.ralvotec.abi.workspace.extensions.BaseExtensionPointsGroup;
import ru.ralvotec.abi.workspace.extensions.BiConsumerExtensionPoint;

/**
 * Точки расширения модуля ошибок.
 */
public class ErrorExtensionPoints extends BaseExtensionPointsGroup<ErrorExtensionPoints> {

    public static final String UNHANDLED_EXCEPTION_EXTENDER = "workspace.error.UNHANDLED_EXCEPTION_EXTENDER";

    @Override
    protected void registerExtensionPoints() {
        registerExtensionPoint(new BiConsumerExtensionPoint<>(UNHANDLED_EXCEPTION_EXTENDER));
    }

    /**
     * The return type is this group, so registrations can be chained.
     */
    public ErrorExtensionPoints registerUnhandledExceptionExtender(UnhandledExceptionExtenderExtension extender) {
        return registerExtension(UNHANDLED_EXCEPTION_EXTENDER, extender);
    }
}
