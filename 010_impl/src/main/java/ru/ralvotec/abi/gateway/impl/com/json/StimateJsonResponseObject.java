/*
 * Navigates a parsed JSON response lazily through a chain of path nodes. object() and array()
 * split a path into segments and create one node per segment, each linked to its parent, without
 * reading any JSON. A node finds its JsonElement on first use through initEl, which reads the
 * parent's element (the context root for a root child). On a missing key, a wrong type or an index
 * out of range, initEl stores an InvalidStimateResponseException instead of throwing it;
 * ensureElement resolves ancestors first and then throws the stored error. optional() makes absent
 * nodes or properties yield null, false or 0 instead.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;

public class StimateJsonResponseObject {
	/**
	 * parent исходного эл-та
	 */
	protected StimateJsonResponseObject parent;
	/**
	 * наименование исходного json эл-та относительно parent
	 */
	protected String name;
	/** контекст */
	protected StimateJsonResponseObjectContext context;
	/** исходный json-елемент */
	protected JsonElement element;
	/**
	 * Error recorded by initEl; ensureElement throws it, so the same error is rethrown on every
	 * later access.
	 */
	protected RuntimeException initializationError;
	/**
	 * признак того, что эл-т element хранит значение, полученное от parent.<br>
	 * Если флаг true и element == null, то это означает, что либо элемент не
	 * существует и пытаться получить его из parent.element не нужно, ибо это
	 * приведет к ошибке, либо этот же элемент хранит ошибку инициализации.
	 */
	protected boolean initialized;

	/**
	 * Set only on this node by optional(); the constructor does not copy it, so nodes created
	 * later from this one start non-optional.
	 */
	private boolean optional;

	StimateJsonResponseObject(final StimateJsonResponseObjectContext context, final StimateJsonResponseObject parent, final String name) {
		this.parent = parent;
		this.name = name;
		this.context = context;
	}

	/**
	 * A property holding JSON null also fails here, because Gson's JsonNull is not a
	 * JsonPrimitive.
	 */
	private void ensurePrimitiveProperty(final String name) {
		// проверка свойства: элемент должен быть объектом, а значение свойства - примитивом
		if (!element.isJsonObject()) { throw new InvalidStimateResponseException("Ошибка при получении значения свойства [" + name +
				"] у элемента [" + getElementPath() + "]. Элемен [" + getElementPath() + "] не является объектом"); }
		final JsonObject obj = element.getAsJsonObject();
		if (!obj.has(name)) { throw new InvalidStimateResponseException("Ошибка при получении значения свойства [" + name +
				"] у элемента [" + getElementPath() + "]. Элемен [" + getElementPath() +
				"] не содержит такое свойство"); }
		final JsonElement prim = obj.get(name);
		if (prim != null && !prim.isJsonPrimitive()) { throw new InvalidStimateResponseException(
				"Тип значения свойства [" + name + "] элемента [" + getElementPath() + "] не является простым"); }
	}

	private boolean isArrayItem() {
		// Requires at least one character between the brackets, so "[]" is handled as an ordinary
		// property name.
		return name.length() > 2 && name.startsWith("[") && name.endsWith("]");
	}

	private int getIndexInArray() {
		if (!isArrayItem()) { throw new IllegalStateException("Попытка получить индекс массиве для элемента [" +
				getElementPath() + "] не являющегося частью массива"); }
		// Example: "[12]" yields 12.
		return Integer.parseInt(name.substring(1, name.length() - 1));
	}

	private boolean isRoot() {
		// The reader builds its root with the name "", and that is the only thing that marks it as
		// root.
		return Strings.isNullOrEmpty(name);
	}

	/**
	 * Example: "a.b[2].c" gives ["a", "b", "[2]", "c"], and "m[0][1]" gives ["m", "[0]", "[1]"].
	 * Empty segments are never added, so runs of dots collapse.
	 */
	private String[] extractPropertyNames(final String name) {
		assert name != null;
		final List<String> result = new ArrayList<String>();
		final StringBuilder buf = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			final char ch = name.charAt(i);
			switch (ch) {
			case '.':
				// закончился текущий ключ
				if (buf.length() > 0) {
					result.add(buf.toString());
				}
				buf.setLength(0);
				break;
			case '[':
				// закончился текущий ключ
				if (buf.length() > 0) {
					result.add(buf.toString());
				}
				// начался индекс массива
				buf.setLength(0);
				buf.append(ch);
				break;
			case ']':
				// закончился индекс массива
				buf.append(ch);
				if (buf.length() > 0) {
					result.add(buf.toString());
				}
				buf.setLength(0);
				break;
			default:
				buf.append(ch);
				break;
			}
		}
		if (buf.length() > 0) {
			result.add(buf.toString());
		}
		return result.toArray(new String[0]);
	}

	private JsonElement getElement() {
		// The root always asks the context for the response JSON. Other nodes run initEl only, so
		// this can return null when resolution failed, and exists() depends on that.
		if (isRoot()) { return getContext().getRoot(); }
		initEl();
		return element;
	}

	private JsonElement getPrimitiveElement(final String name) {
		ensureElement();
		ensurePrimitiveProperty(name);
		return element.getAsJsonObject().get(name);
	}

	protected String getElementPath() {
		// A direct child of the root gives just its name. Deeper nodes join with a dot, except
		// index segments, which are appended as is, giving paths like "a.b[2].c".
		if (parent.isRoot()) { return name; }
		final String parentPath = parent.getElementPath();
		return isArrayItem() ? parentPath + name : parentPath + "." + name;
	}

	protected void ensureElement() {
		if (element == null) {
			// The ancestors resolve first, so a failure higher up is reported with that ancestor's
			// own message rather than a vague one for this node.
			if (!parent.isRoot()) {
				parent.ensureElement();
			}
			initEl();
		}
		if (element == null) {
			if (initializationError != null) { throw initializationError; }
			throw new InvalidStimateResponseException("Не известная ошибка при доступе к свойсву [" +
					getElementPath() + "] ответа сметы");
		}
	}

	protected void initEl() {
		// Runs once per node: the flag is set before any check, so a failed lookup is never
		// retried.
		if (initialized) { return; }
		initialized = true;
		if (isArrayItem()) {
			if (!getParentElement().isJsonArray()) {
				if (parent.isRoot()) {
					initializationError = new InvalidStimateResponseException("Ошибка при получении элемента с индексом " +
							name + " у корневого элемента. Корневой json-элемен не является массивом");
				} else {
					initializationError = new InvalidStimateResponseException("Ошибка при получении значения с индексом " +
							name + " у элемента [" + parent.getElementPath() + "]. Элемен [" + parent.getElementPath() +
							"] не является массивом");
				}
				return;
			}
			final JsonArray arr = getParentElement().getAsJsonArray();
			final int idx = getIndexInArray();
			// No lower bound is checked here; only an index at or beyond the size is recorded as
			// an error. For example, "[3]" on a 3-item array fails.
			if (idx >= arr.size()) {
				if (parent.isRoot()) {
					initializationError = new InvalidStimateResponseException("Ошибка при получении элемента с индексом " +
							name + " у корневого элемента. Индекс [" + idx + "] выходит з аграницы массива [0.." +
							arr.size() + "]");
				} else {
					initializationError = new InvalidStimateResponseException("Ошибка при получении элемента с индексом " +
							name + " у элемента [" + parent.getElementPath() + "]. Индекс [" + idx +
							"] выходит з аграницы массива [0.." + arr.size() + "]");
				}
				return;
			}
			element = arr.get(idx);
		} else {
			if (!getParentElement().isJsonObject()) {
				if (parent.isRoot()) {
					initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства [" +
							name + "] у корневого элемента. Корневой json-элемен не является объектом");
				} else {
					initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства [" +
							name + "] у элемента [" + parent.getElementPath() + "]. Элемен [" + parent.getElementPath() +
							"] не является объектом");
				}
				return;
			}
			final JsonObject obj = getParentElement().getAsJsonObject();
			if (!obj.has(name)) {
				if (parent.isRoot()) {
					initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства [" +
							name + "] у корневого элемента. Корневой json-элемен не содержит такое свойство");
				} else {
					initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства [" +
							name + "] у элемента [" + parent.getElementPath() + "]. Элемен [" +
							parent.getElementPath() + "] не содержит такое свойство");
				}
				return;
			}
			element = obj.get(name);
			// Every named property node must itself be an object. Array items skip this check, so
			// an array item can be a primitive or a nested array.
			if (element != null && !element.isJsonObject()) {
				initializationError = new InvalidStimateResponseException("Элемент [" + getElementPath() +
						"] не является объектом");
				return;
			}
		}
	}

	/**
	 * контекст
	 */
	protected StimateJsonResponseObjectContext getContext() {
		return context;
	}

	protected JsonElement getParentElement() {
		return parent.getElement();
	}

	/**
	 * @throws InvalidStimateResponseException
	 *             если преобразование json-эл-та в объект завершилось ошибкой
	 */
	public <T> T to(final Class<T> cls) {
		if (optional && !exists()) { return null; }
		ensureElement();
		try {
			// The GsonBean from the shared context does the mapping, and a JsonParseException from
			// it is rewrapped with this node's path and the target class.
			return getContext().getGson().fromJson(element, cls);
		} catch (final JsonParseException e) {
			throw new InvalidStimateResponseException("Ошибка при преобразовании элемента [" + getElementPath() +
					"] к типу [" + cls.getName() + "]. Технические подробности: " + e.getMessage(), e);
		}
	}

	public boolean exists() {
		// A null parent element means the parent could not be resolved, so this node counts as
		// absent rather than throwing.
		if (getParentElement() == null) { return false; }
		if (getParentElement().isJsonObject()) {
			return getParentElement().getAsJsonObject().has(name);
		}
		else if (getParentElement().isJsonArray()) {
			// Example: for a 3-item array, "[2]" exists and "[3]" does not.
			return getParentElement().getAsJsonArray().size() > getIndexInArray();
		}
		throw new IllegalStateException("Попытка проверить наличие свойства у примитива");
	}

	public boolean hasValue() {
		if (!exists()) { return false; }
		if (element != null) { return !element.isJsonNull(); }
		// Reads straight from the parent when this node is not resolved yet, by index for an
		// array parent and by name for an object parent.
		final JsonElement parentEl = getParentElement();
		// If the parent is an object, the value is found by name; this relies on exists() having
		// just returned true.
		final JsonElement value = parentEl.isJsonArray() ? parentEl.getAsJsonArray().get(getIndexInArray())
				: parentEl.getAsJsonObject().get(name);
		return !value.isJsonNull();
	}

	/**
	 * массив по пути name (ключи через точку, индексы в квадратных скобках)
	 */
	public StimateResponseArray array(final String name) {
		Preconditions.checkNotNull(name);
		Preconditions.checkArgument(!name.isEmpty(), "Имя свойства не должно быть пустым");
		// Walks the segments from this node. Each new node's parent is the node created just
		// before it, and nothing is resolved until an accessor is called.
		StimateJsonResponseObject prevObject = this;
		final String[] parts = extractPropertyNames(name);
		for (int i = 0; i < parts.length; i++) {
			if (Strings.isNullOrEmpty(parts[i])) { throw new IllegalArgumentException("Не верное имя свойства " + name); }
			if (i == parts.length - 1) {
				// Only the final segment becomes a StimateResponseArray. For example, "a.list"
				// gives a plain node "a" whose child is an array node "list".
				prevObject = new StimateResponseArray(context, prevObject, parts[i]);
			} else {
				prevObject = new StimateJsonResponseObject(context, prevObject, parts[i]);
			}
		}
		return (StimateResponseArray)prevObject;
	}

	/**
	 * объект по пути name (ключи через точку, индексы в квадратных скобках)
	 */
	public StimateJsonResponseObject object(final String name) {
		Preconditions.checkNotNull(name);
		Preconditions.checkArgument(!name.isEmpty(), "Имя свойства не должно быть пустым");
		StimateJsonResponseObject prevObject = this;
		final String[] parts = extractPropertyNames(name);
		for (int i = 0; i < parts.length; i++) {
			if (Strings.isNullOrEmpty(parts[i])) { throw new IllegalArgumentException("Не верное имя свойства " + name); }
			// Every segment, including index segments such as "[0]", becomes a plain node. initEl
			// tells them apart later by the brackets in the name.
			prevObject = new StimateJsonResponseObject(context, prevObject, parts[i]);
		}
		return prevObject;
	}

	/**
	 * @param name
	 *            имя свойства
	 * @throws InvalidStimateResponseException
	 *             если отстутствует имя свойства name, или значение этого
	 *             свойства не примитив
	 */
	public Boolean bool(final String name) {
		// An optional node returns FALSE both when the node itself is absent and when the property
		// is absent. A present property is still type-checked.
		if (optional && (!exists() || !has(name))) { return Boolean.FALSE; }
		return getPrimitiveElement(name).getAsBoolean();
	}

	/**
	 * @param name
	 *            имя свойства
	 * @throws InvalidStimateResponseException
	 *             если отстутствует имя свойства name, или значение этого
	 *             свойства не примитив
	 */
	public String string(final String name) {
		if (optional && (!exists() || !has(name))) { return null; }
		return getPrimitiveElement(name).getAsString();
	}

	/**
	 * @param name
	 *            имя свойства
	 * @throws InvalidStimateResponseException
	 *             если отстутствует имя свойства name, или значение этого
	 *             свойства не примитив
	 */
	public int integer(final String name) {
		if (optional && (!exists() || !has(name))) { return 0; }
		// getAsInt follows Gson's conversion of the primitive, so a numeric string can also be
		// read.
		return getPrimitiveElement(name).getAsInt();
	}

	/**
	 * @param name
	 *            имя свойства
	 */
	public boolean has(final String name) {
		if (optional && !exists()) { return false; }
		// If this node is not optional, or if it exists, it must resolve; has() throws if the node
		// cannot be resolved or is not an object.
		ensureElement();
		if (element.isJsonObject()) { return element.getAsJsonObject().has(name); }
		throw new IllegalStateException("Попытка запросить наличие свойства с именем [" + name + "] у элемента [" +
				getElementPath() + "], который не является объектом");
	}

	@Override
	public String toString() {
		// The element stays null here until some accessor has resolved the node.
		return "JsonObject [path=" + getElementPath() + ", el=" + element + "]";
	}

	public StimateJsonResponseObject optional() {
		// Mutates and returns this node, so it can be chained as
		// object("x").optional().string("y").
		optional = true;
		return this;
	}
}
