/*
 * Placeholder detail view with no content: it loads, clears and edits nothing and always reports
 * itself as read-only.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views;

import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RefBookDetailMetadata;

public class EmptyRefBookDetailView extends BaseRefBookDetailView {


	public EmptyRefBookDetailView(RefBookDetailMetadata metadata, boolean init) {
		super(metadata);
		// An empty vertical container becomes the widget only when init is true; otherwise no
		// widget is set here.
		if (init) initWidget(new VerticalLayoutContainer());
	}

	@Override
	public void clearData() {
		
	}

	@Override
	public void setEditable(boolean editable) {
		
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public void loadData(Record record) {
		
	}

	
}
