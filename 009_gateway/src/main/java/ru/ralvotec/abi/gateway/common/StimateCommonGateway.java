package ru.ralvotec.abi.gateway.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.ParamValues;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.gateway.refbook.model.ProbableValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.refbook.model.RecordValueFiltered;
import ru.ralvotec.abi.gateway.refbook.model.RecordValuePage;

/**
 * Command gateway; the begin* methods return a StimateAsyncResponse, the others block until the
 * result is available.
 */
public interface StimateCommonGateway {

	/**
	 * Возвращает значения справочника.
	 */
	public ParamValues getParamValues(String module, String path, String id, String filter, boolean isMultiSelect);

	public RecordValuePage getFilteredRecordValueList(RpcRequest request, String filter);

	/**
	 * The returned map is produced from the reply to all requests, with paths naming the parts of
	 * the reply to read.
	 */
	public HashMap<String, String> sendCommandsReturnHashMap(RpcRequest[] requests, String paths);

	/**
	 * Выполнение не асинхронной операции асинхронным способом
	 */
	public StimateAsyncResponse<Void> beginHandleRequest(String module, String token, String params, StimateIntermediateResponseParameter additionalParams,
			Map<String, String> contextData);

	public StimateAsyncResponse<Void> beginGetConfig();

	/**
	 * Sends the requests and reads the node at path of the reply as an intermediate response
	 * parameter.
	 */
	public StimateIntermediateResponseParameter sendCommandsReturnStimateIntermediateResponseParameter(RpcRequest[] requests, String path);

	/**
	 * Возвращает id нового объекта
	 *
	 * @param useTextInsteadOfId
	 *            если true то в text содержится уидентификатор, иначе полное наименование объекта и +
	 *            в начале значит, что он подчиненный к последнему выбраному объекту.
	 */
	public ProbableValue setObjectText(String module, String objType, String text, String objRef, boolean useTextInsteadOfId);

	public void setActiveSection(String sectionId);

	/**
	 * The node at path of the reply (the whole reply when path is empty) is mapped onto resultClass.
	 */
	public <T> T sendCommandsWithResult(Class<T> resultClass, List<RpcRequest> requests, String path);

	public <T> T sendCommandWithResult(Class<T> resultClass, RpcRequest request, String path);

	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(Class<T> tResultType, RpcRequest request, String path);

	public void sendCommands(RpcRequest[] requests);

	public void sendCommand(RpcRequest request);

	/**
	 * Устанавливает указанному параметру объекта определенное значение.
	 *
	 * @param id
	 *            идентификатор свойства
	 */
	public RecordValueFiltered setParamProperty(String path, String id, String value, String objRef, String groupId, boolean textChanged,
			Integer checkState, Integer listIndex, String module);

	public StimateAsyncResponse<RecordValueFiltered> beginSetParamProperty(RpcRequest request);

	public StimateAsyncResponse<Void> beginCloseUpList(String path, String id, String text, String objRef);

	public StimateAsyncResponse<RecordValueFiltered> beginEditParamProperty(String path, String id);

	public void stopProcess(String path);

	public RecordValueFiltered setState(String path, String id, int state);

	/**
	 * Returns the boolean read from the attribute of the node at path of the reply.
	 */
	public boolean sendCommandReturnBoolean(RpcRequest request, String path, String attribute);

	public StimateAsyncResponse<RecordValue[]> beginSendCommandAsyncReturnRecordValuesFromAttribute(RpcRequest request, String path);

	public StimateAsyncResponse<String> beginSendCommandReturnStringFromAttributeAsync(final RpcRequest request, final String path, final String attribute);

	public String sendCommandReturnStringFromAttribute(RpcRequest request, String path, String attribute);

	public boolean sendCommandsWithBooleanResult(RpcRequest rpcRequest);

	/**
	 * Collects records from the children of the node at path of the reply, with their
	 * textAttribute and idAttribute.
	 */
	public RecordValue[] sendCommandReturnRecordValuesFromArray(RpcRequest request, String path, String textAttribute, String idAttribute);

	public RecordValue[] sendCommandReturnRecordValuesFromAttribute(RpcRequest request, String nodePath);

	public String sendCommandsReturnStringFromAttribute(RpcRequest[] requests, String path, String attribute);
}
