/*
 * Carries one named command with a key-value content map, ready to attach to an RpcRequest.
 * addContent returns the command, so calls can be chained.
 */
package ru.ralvotec.abi.gateway.common.model;

import java.util.HashMap;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.common.gwt.client.rpc.RpcMap;

public class RpcCommand extends BaseStimateModel {

	private static final long serialVersionUID = -454000589583939174L;
	private RecordSet recordSet;
	private String commandName;
	private RpcMap commandContent = new RpcMap();

	public RpcCommand() {
	}

	public RpcCommand(String commandName) {
		this.commandName = commandName;
	}

	public String getCommandName() {
		return commandName;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public HashMap<String, Object> getCommandContent() {
		return commandContent.getTransientMap();
	}

	public RpcCommand addContent(String key, Object value) {
		commandContent.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		// Only the command name is printed; the content is left out.
		return "RpcCommand [commandName=" + commandName + "]";
	}

}
