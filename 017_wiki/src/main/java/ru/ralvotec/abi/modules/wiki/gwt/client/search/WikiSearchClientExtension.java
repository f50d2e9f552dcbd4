/*
 * Plugs wiki documents into the search module's client. It supplies a title and an icon for wiki
 * results, builds an info line from the JSON data attached to each result, and navigates to the
 * wiki view when a result is picked. Both data-handling methods parse the same JSON payload
 * leniently. They return quietly when the payload is null or is not a JSON object.
 */
package ru.ralvotec.abi.modules.wiki.gwt.client.search;

import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.resources.client.ImageResource;

import ru.ralvotec.abi.modules.search.gwt.client.extensions.points.AbstractSearchClientExtension;
import ru.ralvotec.abi.modules.search.model.SearchResultItem;
import ru.ralvotec.abi.modules.wiki.gwt.client.resources.WikiResources;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Navigation;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.common.gwt.client.util.FormatUtils;

public class WikiSearchClientExtension extends AbstractSearchClientExtension {
	public WikiSearchClientExtension() {
		// Key passed to the base class; the same string is the first part of the navigation token
		// built in onSearchItemSelected.
		super("wiki");
	}

	@Override
	public String getTitle() {
		return "Документ wiki";
	}

	@Override
	public ImageResource getIcon() {
		return WikiResources.$.wiki16();
	}

	@Override
	public String getSearchResultItemInfo(SearchResultItem searchResultItem) {
		String data = searchResultItem.getData();
		if (data == null) {
			return null;
		}
		JSONObject dataJson = JSONParser.parseLenient(data).isObject();
		if (dataJson == null) {
			return null;
		}
		final StringBuilder info = new StringBuilder();
		// The info line lists the modified time, then the created time, both converted by
		// reformatDate; the comma separator is appended after the modified part.
		String modified = dataJson.get("modified").isString().stringValue();
		if (modified != null) {
			info.append("изменен: " + reformatDate(modified) + ", ");
		}
		String created = dataJson.get("created").isString().stringValue();
		if (created != null) {
			info.append("создан: " + reformatDate(created));
		}
		return info.toString();
	}

	@Override
	public void onSearchItemSelected(SearchResultItem searchResultItem) {
		String data = searchResultItem.getData();
		if (data == null) {
			return;
		}
		JSONObject dataJson = JSONParser.parseLenient(data).isObject();
		if (dataJson == null) {
			return;
		}
		// Builds a token from "wiki", "view" and the pair "path" with the payload's path string,
		// then navigates to it.
		Navigation.goToToken(new Token("wiki", "view", "path", dataJson.get("path").isString().stringValue()));
	}

	private String reformatDate(String dt) {
		// Converts timestamps in the pattern yyyy-MM-dd'T'HH:mm:ss, with no zone or fraction, into
		// day-first dd.MM.yyyy HH:mm:ss; what happens with input that doesn't match is left to
		// FormatUtils.reformat.
		return FormatUtils.reformat(DateTimeFormat.getFormat("yyyy-MM-dd'T'HH:mm:ss"), DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss"), dt);
	}

}
