package ru.ralvotec.abi.gateway.impl.com.json;

import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedList;
import java.util.List;

import ru.ralvotec.abi.gateway.document.model.DocumentContext;
import ru.ralvotec.abi.gateway.impl.com.refbook.gson.GsonBean;
import ru.ralvotec.abi.gateway.protocol.stiml.Node;
import ru.ralvotec.abi.gateway.protocol.stiml.NodeConverters;
import ru.ralvotec.common.util.Base64;

/**
 * Построитель параметров запроса к серверу сметы
 *
 * */
public class StimateRequestParamsBuilder {

	private final GsonBean gson;
	
	/**
	 * Until command() is called, names and values are kept here as a flat alternating list: name,
	 * value, name, value.
	 */
	private final List<Object> params = new LinkedList<Object>();
	/**
	 * Non-null once command() has run; from then on every parameter goes into this object instead
	 * of params.
	 */
	private JsonObject commandContent;
	
	/**
	 * Set by buildList(), so later param-style calls throw while isClosed() reports true.
	 */
	private boolean closed;
	
	protected StimateRequestParamsBuilder(GsonBean gson) {
		this.gson = gson;
	}
	
	/**
	 * Создает новый экземпляр билдера 
	 * */
	public static StimateRequestParamsBuilder newBuilder() {
		return newBuilder(null);
	}			
	
	/**
	 * Создает новый экземпляр билдера
	 * @param gson подключаемый поставщик поддержки json
	 * */
	public static StimateRequestParamsBuilder newBuilder(GsonBean gson) {
		return new StimateRequestParamsBuilder(gson);
	}
	
	/**
	 * Проверить, что билдер ещё не закрыт терминальной операцией
	 * @exception StimateRequestParamsBuilderException генерируется если билдер уже закрыт
	 * */
	private void checkClosed() {
		if (closed) {
			throw new StimateRequestParamsBuilderException("Построитель параметров запроса к серверу сметы не может быть повторно использован после вызова терминальной операции. Создайте новый экземпляр построителя.");
		}
	}
	
	/**
	 * Добавить параметр к параметрам запроса
	 * @param name имя параметра
	 * @param value значение параметра
	 * */
	private void addParam(String name, Object value) {
		// Parameters added before command() stay in params as they are; those added after it are
		// converted to JSON here.
		if (commandContent == null) {
			params.add(name);
			params.add(value);
		} else if (value instanceof Boolean) {
			commandContent.add(name, new JsonPrimitive((Boolean) value));
		} else if (value instanceof Number) {
			commandContent.add(name, new JsonPrimitive((Number) value));
		} else if (value instanceof Character) {
			commandContent.add(name, new JsonPrimitive((Character) value));
		} else if (value instanceof JsonElement) {
			commandContent.add(name, (JsonElement) value);
		} else {
			// Every other type, strings included, is stored through toString(), so a null value
			// throws NullPointerException here.
			commandContent.add(name, new JsonPrimitive(value.toString()));
		}
	}
	
	/**
	 * Добавить параметр запроса к серверу
	 * @param name имя параметра
	 * @param value значение параметра
	 * */
	public StimateRequestParamsBuilder param(String name, Object value) {
		checkClosed();
		addParam(name, value);
		return this;
	}
	
	/**
	 * Добавить в параметры запроса JSON-значение
	 * @param name имя параметра
	 * @param value фактический параметр
	 * @exception StimateRequestParamsBuilderException генерируется если не подключена поддержка json
	 * */
	public StimateRequestParamsBuilder jsonParam(String name, Object value) {
		checkClosed();
		if (this.gson == null) {
			throw new StimateRequestParamsBuilderException("Для добавления JSON елементов следует создать билдер с поддержкой JSON. Воспользуйтесь методом newBuilder(GsonBean gson)");
		}
		// Needs the gson given to newBuilder(GsonBean); the value becomes a JSON tree, so inside a
		// command it is added unchanged.
		addParam(name, this.gson.toJsonTree(value));
		return this;
	}
	
	/**
	 * Добавить параметр к параметрам запроса если его значение является непустой строкой
	 * @param name имя параметра
	 * @param value значение параметра
	 * */
	public StimateRequestParamsBuilder ifNotEmptyParam(String name, Object value) {
		checkClosed();
		// Non-string values, even non-null ones, are dropped silently; only strings of length
		// greater than zero are added.
		if (value==null) {
			return this;
		}
		if (value instanceof String) {
			if (((String)value).length()!=0) {
				addParam(name, value);
			}
		}
		return this;
	}
	
	/**
	 * Подготовить билдер для передачи команды 
	 * @param commandName имя библиотечной команды 
	 * */
	public StimateRequestParamsBuilder command(String commandName) {
		checkClosed();
		// A second "command" key would overwrite the first, so a second call is rejected instead.
		if (commandContent != null) {
			throw new StimateRequestParamsBuilderException("Нельзя вызвать метод command два раза для одного экземпляра билдера");
		}
		commandContent = new JsonObject();
		commandContent.add("command", new JsonPrimitive(commandName));
		return this;
	}

	/**
	 * Добавить параметр типа Number к параметрам запроса
	 * @param name имя параметра
	 * @param value значение параметра
	 * */
	public StimateRequestParamsBuilder numberParam(String name, Object value) {
		checkClosed();
		if (value instanceof Number) {
			addParam(name, value);
		} else if (value instanceof Boolean) {
			// Booleans are sent as 1 or 0, so numberParam("x", true) adds 1.
			addParam(name, ((Boolean)value)?1:0);
		} else throw new StimateRequestParamsBuilderException(String.format("Параметр %s имеет тип [%s], который невозвможно привести к числу", name, (value != null ? value.getClass() : "null")));
		return this;
	}
	
	/**
	 * Получить сформированный массив параметров вызова
	 * */
	public List<Object> buildList() {
		// The builder is closed even though it is only read here; calling buildList() twice is
		// still allowed and gives equal lists.
		closed = true;
		List<Object> result = new LinkedList<Object>();
		result.addAll(this.params);
		// The command object always goes last under the name "content", after all plain
		// parameters.
		if (commandContent != null) {
			result.add("content");
			result.add(commandContent);
		}
		return result;
	}
	
	/**
	 * Получить сформированный массив параметров вызова
	 * */
	public Object[] buildArray() {
		return buildList().toArray();
	}

	/**
	 * Возвращает true если необходимость в повторных вызовах {@link #param(String, Object)} отсутствует
	 * */
	public boolean isClosed() {
		return closed;
	}
	
	// --- Специализированные методы --- //
	
	/**
	 * Добавить в параметры запроса данные из контекста документа
	 * @param documentContext контекст документа
	 * */
	public StimateRequestParamsBuilder documentContext(DocumentContext documentContext) {
		// DocCfgID is always added, while SectionId and ParentId are left out when they are empty
		// strings or not strings at all.
		param("DocCfgID", documentContext.getDocCfgId())
		.ifNotEmptyParam("SectionId", documentContext.getSectionId())
		.ifNotEmptyParam("ParentId", documentContext.getParentId());
		return this;
	}
	
	/**
	 * Добавить в параметры запроса узел дерева 
	 * @param node узел дерева
	 * @exception {@link NullPointerException}
	 * */
	public StimateRequestParamsBuilder node(Node node) {
		// Unlike param(), node() and rcdata() do not call checkClosed() themselves, so on a closed
		// builder they can still add a parameter.
		Preconditions.checkNotNull(node);
		rcdata(NodeConverters.toBytes(node));
		return this;
	}
	
	/**
	 * Добавляет в параметры RCDATA бинарную нагрузку
	 * @param rcdata бинарные данные
	 * @exception {@link NullPointerException}
	 * */
	public StimateRequestParamsBuilder rcdata(byte[] rcdata) {
		Preconditions.checkNotNull(rcdata);
		// The binary payload goes in as a Base64 string under the fixed name RCDATA.
		addParam("RCDATA", Base64.encode(rcdata));
		return this;
	}
	
}
