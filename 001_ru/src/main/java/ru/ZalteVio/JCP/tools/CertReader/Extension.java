package ru.ZalteVio.JCP.tools.CertReader;

import java.util.Vector;

/**
 * Разобранное расширение сертификата: имя, значение и вложенные значения.
 */
public class Extension {
	private final String name;
	private final String value;
	private final Vector children = new Vector(0);

	/** Значение без имени. */
	public Extension(String value) {
		this(null, value);
	}

	public Extension(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/** Именованное расширение с одним вложенным значением. */
	public Extension(String name, Extension child) {
		this(name, (String)null);
		add(child);
	}

	public final void add(Extension child) {
		children.add(child);
	}

	public String getName() {
		return name;
	}

	/** Значение в одну строку (для ячейки таблицы): вложенные значения через запятую. */
	public String getRowValue() {
		return join(", ");
	}

	/** Полное значение (для окна описания): вложенные значения построчно. */
	public String getColumnValue() {
		return join("\n");
	}

	private String join(String separator) {
		StringBuffer sb = new StringBuffer();
		if (value != null)
			sb.append(value);
		for (int i = 0; i < children.size(); i++) {
			Extension child = (Extension)children.get(i);
			if (sb.length() != 0)
				sb.append(separator);
			if (child.getName() != null)
				sb.append(child.getName()).append(": ");
			sb.append(child.join(separator));
		}
		return sb.toString();
	}
}
