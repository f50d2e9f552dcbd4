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
	public ParamValues getParamValues(String sectionId, String objType, String objRef, String sparam, boolean withDefaults);

	public RecordValuePage getFilteredRecordValueList(RpcRequest request, String filter);

	/**
	 * The returned map is produced from the reply to all requests, with rcName naming the part of
	 * the reply to read.
	 */
	public HashMap<String, String> sendCommandsReturnHashMap(RpcRequest[] requests, String rcName);

	/**
	 * Выполнение не асинхронной операции асинхронным способом
	 */
	public StimateAsyncResponse<Void> beginHandleRequest(String sectionId, String objType, String objRef, StimateIntermediateResponseParameter extraName,
			Map<String, String> params);

	public StimateAsyncResponse<Void> beginGetConfig();

	/**
	 * Sends the requests and reads the attribute named by attributeName from the reply as an
	 * intermediate response parameter.
	 */
	public StimateIntermediateResponseParameter sendCommandsReturnStimateIntermediateResponseParameter(RpcRequest[] requests, String attributeName);

	/**
	 * Возвращает id нового объекта
	 *
	 * @param useTextInsteadOfId
	 *            если true то в text содержится уидентификатор, иначе полное наименование объекта и +
	 *            в начале значит, что он подчиненный к последнему выбраному объекту.
	 */
	public ProbableValue setObjectText(String sectionId, String objType, String objRefParent, String text, boolean useTextInsteadOfId);

	public void setActiveSection(String sectionId);

	/**
	 * The reply is mapped onto resultClass; commentary is passed along with the requests.
	 */
	public <T> T sendCommandsWithResult(Class<T> resultClass, List<RpcRequest> requests, String commentary);

	public <T> T sendCommandWithResult(Class<T> resultClass, RpcRequest request, String commentary);

	public <T> StimateAsyncResponse<T> beginSendCommandWithResultAsync(Class<T> tResultType, RpcRequest requests, String commentary);

	public void sendCommands(RpcRequest[] requests);

	public void sendCommand(RpcRequest request);

	/**
	 * Устанавливает указанному параметру объекта определенное значение.
	 *
	 * @param objType
	 *            тип объекта операции
	 */
	public RecordValueFiltered setParamProperty(String sectionId, String objType, String objRef, String nameParam, String newValue, boolean needRefresh,
			Integer activtab, Integer activsub, String something);

	public StimateAsyncResponse<RecordValueFiltered> beginSetParamProperty(RpcRequest request);

	public StimateAsyncResponse<Void> beginCloseUpList(String idlist, String pageid, String objType, String pagestr);

	public StimateAsyncResponse<RecordValueFiltered> beginEditParamProperty(String objType, String pagestr);

	public void stopProcess(String processId);

	public RecordValueFiltered setState(String sectionId, String objRef, int state);

	/**
	 * Returns the boolean read from the reply under keyValueName.
	 */
	public boolean sendCommandReturnBoolean(RpcRequest request, String keyValueName, String commentary);

	public StimateAsyncResponse<RecordValue[]> beginSendCommandAsyncReturnRecordValuesFromAttribute(RpcRequest request, String fromTag);

	public StimateAsyncResponse<String> beginSendCommandReturnStringFromAttributeAsync(final RpcRequest request, final String fromTag, final String comment);

	public String sendCommandReturnStringFromAttribute(RpcRequest request, String fromTag, String comment);

	public boolean sendCommandsWithBooleanResult(RpcRequest rpcRequest);

	/**
	 * Collects records from the childTag children of the fromTag element of the reply.
	 */
	public RecordValue[] sendCommandReturnRecordValuesFromArray(RpcRequest request, String fromTag, String childTag, String defComment);

	public RecordValue[] sendCommandReturnRecordValuesFromAttribute(RpcRequest request, String fromChildTag);

	public String sendCommandsReturnStringFromAttribute(RpcRequest[] requests, String fromTag, String comment);
}
