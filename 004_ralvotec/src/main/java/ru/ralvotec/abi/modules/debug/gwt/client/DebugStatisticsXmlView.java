/*
 * Records every statistics event, with no filtering, as an event element under a debug-panel root
 * in one XML document, and shows the serialized document in a text area. The store map links each
 * model to its element, so that a later end event can rewrite the delta attribute of its begin.
 * The begins list holds begin models that no end has matched yet. The text is refreshed after each
 * batch only while the view is attached and visible, and once more, deferred, on each attach.
 */
package ru.ralvotec.abi.modules.debug.gwt.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.debugpanel.common.StatisticsEvent;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.XMLParser;
import com.sencha.gxt.widget.core.client.form.TextArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModel;
import ru.ralvotec.abi.modules.debug.gwt.client.model.StatisticsModelFactory;

public class DebugStatisticsXmlView extends BaseDebugStatisticsView {
	/**
	 * Lookups by id scan every key in turn, so each check is linear in the number of events.
	 */
	private final Map<StatisticsModel, Element> store;
	/**
	 * Each begin leaves this list once an end is matched to it, so a second end for the same begin
	 * finds nothing.
	 */
	private final List<StatisticsModel> begins;
	private Document document;
	private Element root;
	private final TextArea xmlText;

	public DebugStatisticsXmlView() {
		document = XMLParser.createDocument();
		root = document.createElement("debug-panel");
		document.appendChild(root);

		xmlText = new TextArea();
		xmlText.setAllowTextSelection(true);
		xmlText.setBorders(false);

		store = new HashMap<>();
		begins = new ArrayList<>();

		initWidget(xmlText);
	}

	private StatisticsModel findBeginModelWithKey(String key) {
		if (key == null)
			return null;

		for (StatisticsModel sm : begins)
			if (key.equals(sm.getId()))
				return sm;

		return null;
	}

	private StatisticsModel findModelWithKey(String key) {
		if (key == null)
			return null;

		for (StatisticsModel sm : store.keySet())
			if (key.equals(sm.getId()))
				return sm;

		return null;
	}

	/**
	 * All event fields become attributes; millis and delta are written with String.valueOf.
	 */
	private Element getElement(Document document, StatisticsModel statisticsModel) {
		Element childNode = document.createElement("event");
		childNode.setAttribute("id", statisticsModel.getId());
		childNode.setAttribute("moduleName", statisticsModel.getModuleName());
		childNode.setAttribute("name", statisticsModel.getName());
		childNode.setAttribute("subSystem", statisticsModel.getSubSystem());
		childNode.setAttribute("type", statisticsModel.getType());
		childNode.setAttribute("millis", String.valueOf(statisticsModel.getMillis()));
		childNode.setAttribute("delta", String.valueOf(statisticsModel.getDelta()));

		// The extraParameters child is added only when the map is non-empty; a null value is
		// written as the text "null".
		if (statisticsModel.getExtraParameters() != null && !statisticsModel.getExtraParameters().isEmpty()) {
			Element extraParametersNode = document.createElement("extraParameters");
			for (Map.Entry<String, Object> entry : statisticsModel.getExtraParameters().entrySet())
				extraParametersNode.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
			childNode.appendChild(extraParametersNode);
		}
		return childNode;
	}

	private StatisticsModel toModel(StatisticsEvent event) {
		return StatisticsModelFactory.create(event);
	}

	private void updateData() {
		// Hidden views skip serialization; onAttach refreshes the text later.
		if (this.isAttached() && this.isVisible())
			xmlText.setValue(document.toString());
	}

	@Override
	protected void handleStatisticsEvents(StatisticsEvent[] events) {
		for (StatisticsEvent event : events) {
			StatisticsModel model = toModel(event);
			if (model == null)
				continue;

			// A repeated id is ignored, so the first copy's element stays.
			if (findModelWithKey(model.getId()) != null) {
				continue;
			}

			String[] prevIds = model.getPrevIds();
			if (prevIds != null && prevIds.length > 0) {
				for (String prevId : prevIds) {
					StatisticsModel prev = findModelWithKey(prevId);
					if (prev != null)
						model.setDeltaFrom(prev);
				}
			}

			if ("end".equals(model.getType())) {
				StatisticsModel begin = findBeginModelWithKey(model.getPrevIdBy("begin"));
				if (begin != null) {
					begin.setDelta(model.getMillis() - begin.getMillis());
					begins.remove(begin);

					// store.get cannot miss here, because every begin is put into the map in the
					// same loop pass that adds it to begins.
					store.get(begin).setAttribute("delta", String.valueOf(begin.getDelta()));
				}
			}

			if ("begin".equals(model.getType())) {
				begins.add(model);
			}

			// Elements are appended, so the XML lists events oldest first.
			Element element = getElement(document, model);
			store.put(model, element);
			root.appendChild(element);

		}
		updateData();
	}

	@Override
	protected void onAttach() {
		super.onAttach();
		// Deferred so the text is set after attaching finishes; this runs whether or not the view
		// is visible.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				xmlText.setValue(document.toString());
			}
		});
	}

	@Override
	public void reset() {
		setActive(false);

		store.clear();
		begins.clear();

		// The new root replaces the document's first child, and all earlier event elements are
		// discarded with it.
		root = document.createElement("debug-panel");
		document.replaceChild(root, document.getFirstChild());

		updateData();
		setActive(true);
	}

}
