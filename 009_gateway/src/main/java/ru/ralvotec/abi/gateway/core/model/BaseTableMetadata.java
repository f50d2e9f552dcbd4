/*
 * Describes a table: caption, grid, field names, nested detail tables of the same kind, search
 * parameters, a rights mask and per-field metadata. Two transient caches speed up lookups:
 * fieldsSet, built from fields, and fieldsByTitle, built from the fieldsMetadata titles. Both
 * caches are created lazily on first use, so they are rebuilt after deserialization. setFields
 * refreshes the name set, and setFieldsMetadata drops the title map so the next lookup rebuilds
 * it. hasField and findColumnByField try a field name first and then fall back to a field's title.
 */
package ru.ralvotec.abi.gateway.core.model;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.FieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.common.gwt.client.util.CaseInsensitiveStringComparator;

/**
 * D is the subclass's own type, used for the details array so nested tables keep their concrete
 * type.
 */
public class BaseTableMetadata<D extends BaseTableMetadata> extends BaseStimateModel {
	private static final long serialVersionUID = 1L;

	protected String objType;

	protected String caption;
	private GridMetadata grid;
	private String[] fields;
	private D[] details;
	private ParamMetadata[] search;

	/**
	 * Defaults to the four low bits set (0x000F).
	 */
	private int rights = 0x000F;
	private FieldMetadata[] fieldsMetadata;

	/**
	 * Transient caches; a null value means the cache is not built yet.
	 */
	private transient Set<String> fieldsSet;
	private transient Map<String, FieldMetadata> fieldsByTitle;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public GridMetadata getGrid() {
		return grid;
	}

	public void setGrid(GridMetadata grid) {
		this.grid = grid;
	}

	public D[] getDetails() {
		return details;
	}

	public void setDetails(D[] details) {
		this.details = details;
	}

	public String[] getFields() {
		return fields;
	}

	/**
	 * Keeps the caller's array as it is. Changing that array later does not update fieldsSet, so
	 * call setFields again. Passing null empties the set.
	 */
	public void setFields(String... fields) {
		this.fields = fields;
		Set<String> fieldsSet = getFieldsSet();
		fieldsSet.clear();
		if (fields != null) {
			fieldsSet.addAll(Arrays.asList(fields));
		}
	}

	public ParamMetadata[] getSearch() {
		return search;
	}

	public void setSearch(ParamMetadata[] search) {
		this.search = search;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public int getRights() {
		return rights;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public FieldMetadata[] getFieldsMetadata() {
		return fieldsMetadata;
	}

	public void setFieldsMetadata(FieldMetadata[] fieldsMetadata) {
		this.fieldsMetadata = fieldsMetadata;
    fieldsByTitle = null;
	}

	public boolean hasField(String fieldName) {
		// A name in fields matches through CaseInsensitiveStringComparator rather than
		// String.equals. Only when that fails, and metadata exists, is the title map checked, so
		// hasField is also true for a field's title.
		boolean result = fieldName != null && getFieldsSet().contains(fieldName);
		if (result == false && fieldsMetadata != null) {
			// поиск возможного представления по тексту
			return getFieldsByTitle().containsKey(fieldName);
		}
		return result;
	}

	/**
	 * Needs grid and fieldName to be non-null. Example: a column is bound to field SUM_VAL, and
	 * that field's metadata title is "Amount". No column has the fieldName "Amount", so the title
	 * map yields the SUM_VAL metadata and the second pass finds that column.
	 */
	public ColumnMetadata findColumnByField(String fieldName) {
		// Позволяет получать поле не только по имени, но и по тексту, но требует
		// линейного просмотра столбцов
		Optional<ColumnMetadata> found = Stream.of(grid.getColumns()).filter(c -> fieldName.equalsIgnoreCase(c.getFieldName())).findFirst();
		if (!found.isPresent()) {
			FieldMetadata fieldMetadata = getFieldsByTitle().get(fieldName);
			// Skips the second pass when the title maps to a field with the same name, because the
			// first pass already searched for it.
			if (fieldMetadata != null && !fieldName.equalsIgnoreCase(fieldMetadata.getName())) {
        found = Stream.of(grid.getColumns()).filter(c -> fieldMetadata.getName().equalsIgnoreCase(c.getFieldName())).findFirst();
			}
		}
		return found.orElse(null);
	}

	public ColumnMetadata findColumnById(String id) {
		// Unlike the lookup by field, the id must match exactly, including case.
		return Stream.of(grid.getColumns()).filter(c -> id.equals(c.getId())).findFirst().orElse(null);
	}

	public FieldMetadata findFieldByName(String fieldName) {
		// Requires fieldsMetadata to be set; Stream.of on a null array throws
		// NullPointerException.
		return Stream.of(fieldsMetadata).filter(e -> fieldName.equalsIgnoreCase(e.getName())).findFirst().orElse(null);
	}

	private Set<String> getFieldsSet() {
		if (fieldsSet == null) {
			fieldsSet = new TreeSet<>(new CaseInsensitiveStringComparator());
			if (fields != null) {
				fieldsSet.addAll(Arrays.asList(fields));
			}
		}
		return fieldsSet;
	}

	/**
	 * Skips entries with a null or empty title. When two titles compare equal, the later entry
	 * replaces the earlier one. Without metadata it caches an empty map, which setFieldsMetadata
	 * later clears.
	 */
	private Map<String, FieldMetadata> getFieldsByTitle() {
		if (fieldsByTitle == null) {
			if (fieldsMetadata == null) {
				fieldsByTitle = Collections.emptyMap();
			} else {
				fieldsByTitle = new TreeMap<>(new CaseInsensitiveStringComparator());
				for (FieldMetadata m : fieldsMetadata) {
					if (!Strings.isNullOrEmpty(m.getTitle())) {
						fieldsByTitle.put(m.getTitle(), m);
					}
				}
			}
		}
		return fieldsByTitle;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BaseTableMetadata [grid=").append(grid).append(", fields=").append(Arrays.toString(fields)).append(", details=").append(Arrays.toString(details)).append(", search=")
				.append(Arrays.toString(search)).append(", objType=").append(objType).append(", rights=").append(rights).append("]");
		return builder.toString();
	}
}
