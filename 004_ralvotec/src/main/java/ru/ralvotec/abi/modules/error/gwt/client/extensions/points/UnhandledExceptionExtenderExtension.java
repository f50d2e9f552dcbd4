package ru.ralvotec.abi.modules.error.gwt.client.extensions.points;

import ru.ralvotec.abi.workspace.extensions.BiConsumerExtension;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;

/**
 * Дополняет сведения о необработанном исключении (например контекстом) перед его регистрацией.
 */
public interface UnhandledExceptionExtenderExtension extends BiConsumerExtension<Throwable, ExceptionInfo> {
}
