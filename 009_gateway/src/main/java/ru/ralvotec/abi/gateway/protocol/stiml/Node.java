package ru.ralvotec.abi.gateway.protocol.stiml;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import ru.ralvotec.abi.gateway.core.model.BaseStimateModel;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;
import ru.ralvotec.common.shared.collections.Maps;
import ru.ralvotec.common.shared.util.Lists;

/**
 * Универсальный узел stiml документа. Может содержать теги, свойства и вложенные в него узлы. Свойства разделяет
 * по не уникальному множеству значений чтобы можно было обрабатывать множественные свойство с одним именем.
 * Также в распаршенном виде хранит все свойства в сыром виде вместе с флагом, который имеется внутри
 * записи свойства в документе.
 */
public class Node extends BaseStimateModel implements Serializable {
	public static final int FLAG_FIRST_CR = 0x01;
	public static final int FLAG_FINAL_CR = 0x02;
	public static final int FLAG_CLOSED = 0x04;
	public static final int FLAG_ARRAY = 0x08;
	public static final int FLAG_USE_CAST_VALUES = 0x10;
	public static final int FLAG_IS_TEXT_VALUE = 0x20;
	public static final int FLAG_UTF8 = 0x40;
	public static final int FLAG_HIDDEN = 0x80;
	public static final int FLAG_RECORD = 0x100;
	public static final int FLAG_RAW_XML = 0x200;
	public static final int FLAG_BASE64 = 0x400;
	/**
	 * Mask of the low four flags: 0x01|0x02|0x04|0x08 = 0x0F.
	 */
	public static final int FLAG_SYSTEM = 0x0F;
	private static final long serialVersionUID = 1L;
	private int flags;
	private String name, content;
	private int tag;
	private double value;
	private byte[] data;
	private Node parent;
	private final List<Node> nodes = new ArrayList<>();
	/**
	 * Child lookup by name is case-insensitive and keeps every child sharing a name.
	 */
	private final ListMultimap<String, Node> nodesMap = Maps.newCaseInsensitiveArrayListMultimap();
	// пары имя/значение, разобранные из сырых свойств по первому знаку '='
	private final ListMultimap<String, String> attributes = Maps.newCaseInsensitiveArrayListMultimap();
	/**
	 * Keeps only the last value per name, also case-insensitive.
	 */
	private final Map<String, String> distinctAttributes = new TreeMap<>(new CaseInsensitiveStringComparator());
	// исходные строки свойств вместе с их числовыми значениями
	private final ListMultimap<String, Long> rawAttributes = LinkedListMultimap.create();

	public Node() {
		this(null);
	}

	public Node(final String name) {
		super();
		this.name = name;
	}

	/**
	 * The nodes join this node's list, and each one is adopted if it has no parent. A node owned
	 * by another parent raises IllegalArgumentException.
	 */
	public void addNodes(final Collection<Node> nodes) {
		for (final Node node: nodes) {
			final String name = node.getName();
			if (node.getParent() == null)
				node.setParent(this);
			else if (node.getParent() != this)
				throw new IllegalArgumentException(
				    "Свойство parent узла с именем [" + name + "] не пустое и не ссылается на текущий узел");

			this.nodes.add(node);
			nodesMap.put(name, node);
		}
	}

	public void addNode(final Node node) {
		addNodes(Arrays.asList(node));
	}

	/**
	 * Stored as raw text "name=value", or just "name" when value is null, with raw value 0, and
	 * then parsed back. A null name fails at once.
	 */
	public void addAttribute(final String name, final String value) {
		Preconditions.checkNotNull(name);
		addRawAttribute(name + (value != null ? "=" + value : ""), 0);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(final int flags) {
		this.flags = flags;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(final String content) {
		this.content = content;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(final int tag) {
		this.tag = tag;
	}

	public double getValue() {
		return value;
	}

	public void setValue(final double value) {
		this.value = value;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(final byte[] data) {
		this.data = data;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(final Node parent) {
		this.parent = parent;
	}

	/**
	 * @return unmodifiable list of immediate nested child-nodes
	 */
	public List<Node> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	/**
	 * @param name - property name
	 * @return unmodifiable, possibly empty list of property values
	 */
	public List<String> getAttributeValues(final String name) {
		return Collections.unmodifiableList(attributes.get(name));
	}

	/**
	 * @param name - property name
	 * @return First property value or null
	 */
	public String getAttributeFirstValue(final String name) {
		final List<String> result = attributes.get(name);

		return result != null && !result.isEmpty() ? result.get(0) : null;
	}

  /**
   * Exact-case match on the whole raw string, e.g. "a=1", not "a". Returns null when it is absent.
   */
  public Long getAttributeFirstRawValue(final String attrName) {
    final List<Long> values = rawAttributes.get(attrName);

    return !values.isEmpty()? values.get(0) : null;
  }

	/**
	 * @return All property values by names
	 */
	public Map<String, Collection<String>> getAttributes() {
		return Collections.unmodifiableMap(attributes.asMap());
	}

	/**
	 * @return Last property value by name
	 */
	public Map<String, String> getDistinctAttributes() {
		return Collections.unmodifiableMap(distinctAttributes);
	}

	/**
	 * @param name - property name
	 * @return property name presence status
	 */
	public boolean hasAttribute(final String name) {
		return attributes.containsKey(name);
	}

	/**
	 * @param name - nodes name
	 * @return List of Node or its unmodifiable subclass
	 * immediate nested child-nodes with specified name
	 */
	public List<Node> getNodes(final String name) {
		// The multimap returns an empty list for unknown names, so callers get an empty list, not
		// null.
		final List<Node> nodes = nodesMap.get(name);

		return nodes != null ? Collections.unmodifiableList(nodes) : Collections.<Node>emptyList();
	}

	public Node getFirstNode(final String name) {
		final List<Node> nodes = nodesMap.get(name);

		return nodes != null && !nodes.isEmpty() ? nodes.get(0) : null;
	}

	/**
	 * @return raw properties with their values
	 * in order of appearance
	 */
	public List<Entry<String, Long>> getRawAttributes() {
		return Lists.unmodifiableList(rawAttributes.entries());
	}

	/**
	 * @return raw property values
	 * as unmodifiable map of value collections by raw property
	 */
	public Map<String, Collection<Long>> getRawAttributesMap() {
		return Collections.unmodifiableMap(rawAttributes.asMap());
	}

	@Override
	public String toString() {
		return "Node [name=" + name + ", flags=" + flags + ", content=" + content + ", tag=" + tag + ", value=" + value + ", rawAttributes="
		    + rawAttributes + "]";
	}

	/**
	 * @return formatted XML-like presentation of node content
	 */
	public String toFormattedString() {
		final StringBuilder sb = new StringBuilder();
		toFormattedString(sb, 0);
		return sb.toString();
	}

	/**
	 * Every raw entry is kept, even null or empty ones, but only non-empty ones are parsed.
	 * Splitting happens at the first '=': "a=b=c" gives a and "b=c", and "a=" gives a with null. A
	 * string starting with '=' or lacking '=' becomes a name with null value, e.g. "=x" is the
	 * name "=x".
	 */
	public void addRawAttribute(final String attribute, final long value) {
		rawAttributes.put(attribute, value);

		if (!Strings.isNullOrEmpty(attribute)) {
			final int idx = attribute.indexOf("=");
			if (idx < 1)
				addAttributeInternal(attribute, null);
			else
				addAttributeInternal(attribute.substring(0, idx),
						(idx + 1) < attribute.length() ? attribute.substring(idx + 1) : null);
		}
	}

	private void addAttributeInternal(final String name, final String value) {
		attributes.put(name, value);
		distinctAttributes.put(name, value);
	}

	private void indent(final StringBuilder buf, final int indent) {
		for (int i = 0; i < indent; i++)
			buf.append(' ');
	}

	/**
	 * Raw values of 0 are omitted from the output. The node closes as "/>" only when it has no
	 * data, value, content or children.
	 */
	private void toFormattedString(final StringBuilder buf, final int indent) {
		indent(buf, indent);
		buf.append("<" + name);
		if (tag != 0)
			buf.append(":T(" + tag + ")");
		if (flags != 0)
			buf.append(":F(" + flags + ")");
		for (final Entry<String, Long> attr: rawAttributes.entries()) {
			buf.append(" " + attr.getKey());
			if (attr.getValue() != 0)
				buf.append("*" + attr.getValue());
		}

		final StringBuilder contentBuf = new StringBuilder();
		if (data != null) {
			indent(contentBuf, indent + 2);
			contentBuf.append("[B:[SIZE:" + data.length + "]]\n");
		}
		// Bit test rather than value != 0, so -0.0 (nonzero bits) is printed and only +0.0 is
		// hidden.
		if (Double.doubleToLongBits(value) != 0) {
			indent(contentBuf, indent + 2);
			contentBuf.append("(V:(" + value + "))\n");
		}
		if (!Strings.isNullOrEmpty(content)) {
			indent(contentBuf, indent + 2);
			contentBuf.append(content + "\n");
		}
		for (final Node child: nodes)
			child.toFormattedString(contentBuf, indent + 2);

		if (contentBuf.length() > 0) {
			buf.append(">\n");
			buf.append(contentBuf);
			indent(buf, indent);
			buf.append("</" + name + ">\n");
		} else
			buf.append(" />\n");
	}
}
