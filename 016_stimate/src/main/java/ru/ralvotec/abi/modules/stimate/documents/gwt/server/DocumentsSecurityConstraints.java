/*
 * Strips columns, field names, detail sections and record values that the current user may not see
 * or change, using per-column ACL checks through ServerSecurity. applyConstraints edits metadata
 * in place: it filters grid columns and their field names, then walks detail metadata recursively.
 * removeNotPermittedValues and its read and update wrappers edit a RecordSet in place. They fetch
 * the column-to-field pairs of the document configuration from the gateway and cache them per
 * session, section and configuration. Any attribute whose column lacks the requested operations is
 * dropped, along with the matching value in each record.
 */
package ru.ralvotec.abi.modules.stimate.documents.gwt.server;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import ru.ralvotec.abi.gateway.StimateSession;
import ru.ralvotec.abi.gateway.StimateSessionManager;
import ru.ralvotec.abi.gateway.core.model.BaseTableMetadata;
import ru.ralvotec.abi.gateway.document.DocumentsGateway;
import ru.ralvotec.abi.gateway.document.model.DocumentDetailMetadata;
import ru.ralvotec.abi.gateway.document.model.DocumentMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.security.ServerSecurity;
import ru.ralvotec.abi.modules.stimate.security.shared.StimatePermissions;
import ru.ralvotec.common.shared.util.Lists;

/** Накладывает ограничения безопасности на значения и метаданные документов. */
class DocumentsSecurityConstraints {
	private final DocumentsGateway gateway;

	/**
	 * Entries expire 30 minutes after last access, and values are held weakly, so the garbage
	 * collector may drop a list sooner; a miss reloads it through getColumnToFieldMap.
	 */
	private final LoadingCache<MetadataCacheKey, List<ColumnField>> metadataCache = CacheBuilder.newBuilder()
		.weakValues()
		.expireAfterAccess(30, TimeUnit.MINUTES)
		.build(CacheLoader.from(key -> getColumnToFieldMap(key.sectionId, key.docCfgId)));

	DocumentsSecurityConstraints(DocumentsGateway gateway) {
		// A null gateway is rejected here rather than on first use.
		Preconditions.checkNotNull(gateway);
		this.gateway = gateway;
	}

	<T extends BaseTableMetadata<DocumentDetailMetadata>> T applyConstraints(T metadata) {
		// Null metadata, or a grid without columns, comes back untouched, and its details are not
		// filtered either.
		if ((metadata == null) || Lists.isNullOrEmpty(metadata.getGrid().getColumns())) {
			return metadata;
		}

		// Both steps edit the passed object, so the caller gets back the same instance it passed
		// in.
		filterColumnsAndFields(metadata);
		filterDetails(metadata);
		return metadata;
	}

	RecordSet removeInaccessibleValues(RecordSet rs, String sectionId, String docCfgId) {
		return removeNotPermittedValues(rs, sectionId, docCfgId, "r");
	}

	/**
	 * operations are the codes checked against each column: "r" from the read wrapper, "u" from
	 * the update wrapper, and "c" passed by putDocument in the service.
	 */
	RecordSet removeNotPermittedValues(RecordSet rs, String sectionId, String docCfgId, String... operations) {
		if (rs == null) {
			return null;
		}
		// The id is checked only after the null shortcut, so a null record set returns null
		// whatever docCfgId is.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(docCfgId), "DocCfgId не может быть null или пустой строкой");

		if (Lists.isNullOrEmpty(rs.getAttributes())) {
			return rs;
		}

		// With no current session, the pairs are fetched from the gateway on every call and not
		// cached, because the cache key needs the session id.
		StimateSession stimateSession = StimateSessionManager.getStimateSession();
		List<ColumnField> columnToFieldMap;
		if (stimateSession != null) {
			columnToFieldMap = metadataCache.getUnchecked(new MetadataCacheKey(stimateSession.getId(), sectionId, docCfgId));
		} else {
			columnToFieldMap = getColumnToFieldMap(sectionId, docCfgId);
		}

		if (Lists.isNullOrEmpty(columnToFieldMap)) {
			return rs;
		}

		// Positions come from the untouched attribute list, so they index into record data that is
		// still in its original order. For example, attributes A, B, C with B's column denied give
		// positions [1]; attributes become A, C and a record a, b, c becomes a, c.
		final List<String> originalFields = Arrays.asList(rs.getAttributes());
		final List<Integer> idxsToRemove = new LinkedList<>();

		List<String> filteredFields = new ArrayList<>(Arrays.asList(rs.getAttributes()));
		for (final ColumnField columnToField : columnToFieldMap) {
			if (!ServerSecurity.get().hasPermissions(StimatePermissions.forObjRef(Integer.toString(2521),
				columnToField.column, operations))) {
				// A field that is absent from the attributes yields -1, which matches no data
				// position, so nothing is dropped for it.
				idxsToRemove.add(originalFields.indexOf(columnToField.field));
				// remove deletes only the first attribute equal to the field name.
				filteredFields.remove(columnToField.field);
			}
		}

		rs.setAttributes(filteredFields.toArray(new String[0]));
		// Each record is rebuilt, keeping the values whose index is not listed for removal.
		for (Record record : rs.getRecords()) {
			List<RecordValue> data = new ArrayList<>(record.getData().length);
			for (int i = 0; i < record.getData().length; i++) {
				RecordValue recordValue = record.getData()[i];
				if (!idxsToRemove.contains(i)) {
					data.add(recordValue);
				}
			}
			record.setData(data.toArray(new RecordValue[0]));
		}

		return rs;
	}

	RecordSet removeUnmodifiableValues(@Nonnull RecordSet rs, String sectionId, String docCfgId) {
		return removeNotPermittedValues(rs, sectionId, docCfgId, "u");
	}

	/** Убрать из таблицы колонки и поля, недоступные по ACL текущему пользователю. */
	private void filterColumnsAndFields(BaseTableMetadata<?> metadata) {
		final Set<String> filteredFields = new HashSet<>();
		metadata.getGrid().setColumns(Stream.of(metadata.getGrid().getColumns()).filter(c -> {
			// A column with a null or empty id is always kept and keeps its editable flag.
			boolean canRead = Strings.isNullOrEmpty(c.getId()) || ServerSecurity.get().hasPermissions(
				StimatePermissions.read(Integer.toString(2521), c.getId()));
			if (!canRead) {
				filteredFields.add(c.getFieldName());
			}
			return canRead;
		}).peek(c -> {
			// This step runs only on columns that passed the read filter. A column stays editable
			// only when it already was and update is granted, so a readable column without update
			// becomes read-only.
			boolean canModify = Strings.isNullOrEmpty(c.getId()) || ServerSecurity.get().hasPermissions(
				StimatePermissions.update(Integer.toString(2521), c.getId()));
			c.setEditable(canModify && c.isEditable());
		}).toArray(ColumnMetadata[]::new));

		// Field names of removed columns are dropped, so the field list and the visible columns
		// stay in step.
		if (!Lists.isNullOrEmpty(metadata.getFields())) {
			metadata.setFields(Stream.of(metadata.getFields())
				.filter(f -> !filteredFields.contains(f))
				.toArray(String[]::new));
		}
	}

	/** Убрать детали, недоступные по ACL текущему пользователю. */
	private void filterDetails(BaseTableMetadata<DocumentDetailMetadata> metadata) {
		if (Lists.isNullOrEmpty(metadata.getDetails())) {
			return;
		}
		// Details are kept according to read permission on their own object type, not on a column
		// id.
		final List<DocumentDetailMetadata> details = Stream.of(metadata.getDetails())
			.filter(d -> ServerSecurity.get().hasPermissions(StimatePermissions.read(d.getObjType())))
			.collect(Collectors.toList());

		for (DocumentDetailMetadata detailMetadata : details) {
			// Null details and details without grid columns stay in the list but are not trimmed.
			if ((detailMetadata == null) || (detailMetadata.getGrid() == null)
				|| Lists.isNullOrEmpty(detailMetadata.getGrid().getColumns())) {
				continue;
			}
			filterColumnsAndFields(detailMetadata);
			// Recursion goes down through nested details until a level has none.
			filterDetails(detailMetadata);
		}

		metadata.setDetails(details.toArray(new DocumentDetailMetadata[details.size()]));
	}

	/** Возвращает для переданного документа пары (ColumnId, ColumnFieldName). */
	private List<ColumnField> getColumnToFieldMap(String sectionId, String docCfgId) {
		// The metadata is requested with the flag set to false, whereas the service's
		// getDocumentsMetadata passes true.
		DocumentMetadata metadata = gateway.getDocumentsMetadata(sectionId, docCfgId, false);
		final ColumnMetadata[] columns = metadata.getGrid().getColumns();
		if (Lists.isNullOrEmpty(columns)) {
			return Collections.emptyList();
		}
		// One pair per grid column, in grid order. An empty list makes removeNotPermittedValues
		// return the set unchanged.
		return Lists.map(Arrays.asList(columns), c -> new ColumnField(c.getId(), c.getFieldName()));
	}

	/**
	 * equals and hashCode cover all three strings null-safely, so cached pairs are shared only
	 * within one session, section and configuration.
	 */
	private static final class MetadataCacheKey {
		private final String stimateSessionId;
		private final String sectionId;
		private final String docCfgId;

		MetadataCacheKey(String stimateSessionId, String sectionId, String docCfgId) {
			this.stimateSessionId = stimateSessionId;
			this.sectionId = sectionId;
			this.docCfgId = docCfgId;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(stimateSessionId, sectionId, docCfgId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof MetadataCacheKey)) {
				return false;
			}
			MetadataCacheKey other = (MetadataCacheKey) obj;
			return Objects.equal(stimateSessionId, other.stimateSessionId)
				&& Objects.equal(sectionId, other.sectionId)
				&& Objects.equal(docCfgId, other.docCfgId);
		}
	}

	private static final class ColumnField {
		private String column;
		private String field;

		ColumnField(String column, String field) {
			this.column = column;
			this.field = field;
		}
	}
}
