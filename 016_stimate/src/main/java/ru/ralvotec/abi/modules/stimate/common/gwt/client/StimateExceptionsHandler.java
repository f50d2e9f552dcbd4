/*
 * Client exception handler for gateway errors from the Stimate business-logic server. accept picks
 * out four gateway exception types, and handle takes the default ExceptionInfo and replaces its
 * message according to the type. Other throwables get the default result unchanged.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client;

import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;
import ru.ralvotec.abi.gateway.shared.StimateConfigurationMetadataError;
import ru.ralvotec.abi.gateway.shared.StimateGatewayInvokeTimeoutException;
import ru.ralvotec.abi.gateway.shared.StimateResponseErrorException;
import ru.ralvotec.abi.workspace.gwt.client.Application;
import ru.ralvotec.abi.workspace.gwt.client.services.ExceptionInfo;
import ru.ralvotec.abi.workspace.gwt.client.services.impl.DefaultExceptionHandler;

public class StimateExceptionsHandler extends DefaultExceptionHandler {

	/**
	 * Exception Explicit ABL Error
	 */
	private static final String EXCEPTION_CLASS_EXCPLICIT_ABL_ERROR = "EWorkFlowError";

	public boolean accept(Throwable t) {
		// Subclasses match too, since each check uses instanceof.
		return t instanceof InvalidStimateResponseException || t instanceof StimateResponseErrorException
				|| t instanceof StimateGatewayInvokeTimeoutException
				|| t instanceof StimateConfigurationMetadataError;
	}

	@Override
	public ExceptionInfo handle(Throwable t) {
		// Starting from the base result keeps whatever the default handler fills in, so only the
		// message and, for one case, the ignore flag change here.
		ExceptionInfo result = super.handle(t);

		if (t instanceof InvalidStimateResponseException) {
			result.setMessage("Сервер бизнес-логики вернул некорректный ответ");
		} else if (t instanceof StimateResponseErrorException) {
			handleStimateResponseErrorException((StimateResponseErrorException) t, result);
		} else if (t instanceof StimateGatewayInvokeTimeoutException) {
			result.setMessage(t.getMessage());
		} else if (t instanceof StimateConfigurationMetadataError) {
			result.setMessage(
					"Обнаружена ошибка в конфигурационных настройках: " + t.getMessage());
		}
		return result;
	}

	private void handleStimateResponseErrorException(StimateResponseErrorException t, ExceptionInfo result) {
		// An explicit workflow error is shown through the workspace error call with its original
		// text, and the info is flagged to be ignored; the message is still set afterwards.
		if (EXCEPTION_CLASS_EXCPLICIT_ABL_ERROR.equals(t.getExceptionClass())) {
			result.setIgnore(true);
			Application.getWorkspace().error(t.getOriginalMessage());
		}
		result.setMessage(t.getMessage());
	}

}
