/*
 * Immutable batch of document changes, with a lookup keyed by "sectionId.docCfgId".
 */
package ru.ralvotec.abi.modules.stimate.documents.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DocumentsChangedMessage {
	private final List<DocumentChangeInfo> changes;
	private final Map<String, DocumentChangeInfo> changesMap;

	public DocumentsChangedMessage(List<DocumentChangeInfo> changes) {
		// The list is copied before being wrapped, so later edits to the caller's list do not show
		// here.
		this.changes = Collections.unmodifiableList(new ArrayList<>(changes));
		
		// toMap throws IllegalStateException when two changes share both ids, so duplicates make
		// the constructor fail.
		changesMap = changes.stream().collect(Collectors.toMap(c -> c.getSectionId() + "." + c.getDocCfgId(), Function.identity()));
	}

	public List<DocumentChangeInfo> getChanges() {
		return changes;
	}
	
	public boolean hasChangeFor(String sectionId, String docCfgId) {
		// Concatenation turns a null id into "null", so hasChangeFor(null, "d") matches a change
		// whose section id is null.
		return changesMap.containsKey(sectionId + "." + docCfgId);
	}
}
