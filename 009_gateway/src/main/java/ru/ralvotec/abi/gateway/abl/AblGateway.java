/*
 * Contract for running programs by numeric id or by name. In each begin/end pair, the begin call
 * returns a StimateAsyncResponse documented as holding a request id, and the end call finishes
 * from a response Node. executeByName and executeById return the binary response object at once.
 */
package ru.ralvotec.abi.gateway.abl;

import java.util.Map;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.shared.ResumeRequest;

public interface AblGateway {

    <T extends BaseStimateModel> StimateAsyncResponse<T> resumeRequest(ResumeRequest resumeRequest);

    void refreshProgram(int progId);

    /**
     * @return requestId идентификатор запроса
     */
    StimateAsyncResponse<String> beginExecute(int progId);

    /**
     * @return requestId идентификатор запроса
     */
    StimateAsyncResponse<String> endExecute(Node rootNode);

    /**
     * Unlike the other begin methods, it yields a Void response, so no request id reaches the
     * caller.
     */
    StimateAsyncResponse<Void> beginExecuteToolProgram(String path, String type,
            StimateIntermediateResponseParameter additionalParams, Map<String, String> contextData);

    StimateAsyncResponse<String> beginExecuteByName(String programName);

    StimateAsyncResponse<String> endExecuteByName(Node rootNode);

    /**
     * Выполнение абл-программы по имени
     *
     * @return бинарный объект ответа сервера
     */
    StimateBinaryResponseObject executeByName(String programName);

    /**
     * Выполнение абл-программы по идентификатору
     *
     * @return получить бинарный объект с сервер
     */
    StimateBinaryResponseObject executeById(int programId);
}
