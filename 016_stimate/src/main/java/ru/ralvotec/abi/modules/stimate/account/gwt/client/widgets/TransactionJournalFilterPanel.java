/*
 * Builds the transaction journal filter panel: a property grid whose rows come from filter
 * metadata fetched over RPC, and a block of text lines shown under the grid after a filter is
 * applied. The grid is an anonymous subclass that renders each property with a ParamFieldCell and
 * fills its store when the metadata call succeeds. Applying the filter first calls the server,
 * then runs the base panel's apply step, then rebuilds the info block from the string the server
 * returned.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.gateway.core.model.ParamMetadata;
import ru.ralvotec.abi.modules.stimate.account.gwt.client.rpc.AccountsRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.data.StimateFieldProperty;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.PropertyGridHelper;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.ParamFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.PropertyFieldCell;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.BaseStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid.SimpleStimatePropertiesGrid;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.BaseStimateFilterPanel;
import ru.ralvotec.abi.modules.stimate.documents.gwt.client.views.SimpleStimateFilterPanel;
import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class TransactionJournalFilterPanel extends BaseStimateFilterPanel<StimateFieldProperty> {
	/**
	 * Key passed to the base panel, to the grid and to every field cell.
	 */
	private static final String PATH = "TransactionFilter";
	
	/**
	 * Holds the info block while it is shown and is null otherwise, so the block is created on
	 * first use and removed when a result is empty.
	 */
	private VerticalLayoutContainer searchInfoContainer;

	public TransactionJournalFilterPanel(SimpleStimateFilterPanel.FilterHandler filterHandler) {
		super(filterHandler, PATH, new SimpleStimatePropertiesGrid<StimateFieldProperty>(PropertyGridHelper.createPropertyStore(), PATH) {
			@Override
			protected PropertyFieldCell createFieldCell(StimateFieldProperty prop) {
				return new ParamFieldCell(prop, PATH);
			}

			@Override
			protected void loadPropertyStore(BaseStimatePropertiesGrid<StimateFieldProperty> propertiesGrid, final AsyncCallback<Void> callback) {
				AccountsRpc.Async.getTransactionJournalFilterMetadata(new ClientAsyncCallback<ParamMetadata[]>() {
					@Override
					protected void success(ParamMetadata[] result) {
						PropertyGridHelper.fillProperyStore(propertiesGrid, result, true);
						// The caller is told of success only after the store has been filled.
						callback.onSuccess(null);
					}
				});
			}
		}, true);
	}

	@Override
	protected void applyFilter() {
		AccountsRpc.Async.applyTransFilter(new ClientAsyncCallback<String>() {
			@Override
			protected void success(String result) {
				// The base apply step runs only after the server call succeeds, and before the
				// info lines are drawn.
				TransactionJournalFilterPanel.super.applyFilter();
				addSearchInfo(result);
			}
		});
	}

	private void addSearchInfo(String result) {
		// Assumes the base panel's widget is a VerticalLayoutContainer; any other widget makes
		// this cast throw.
		VerticalLayoutContainer vlc = (VerticalLayoutContainer) getWidget();

		// No search info: drop the info block and stop
		if (Strings.isNullOrEmpty(result)) {
			if (searchInfoContainer != null) {
				vlc.remove(searchInfoContainer);
				searchInfoContainer = null;
				vlc.forceLayout();
			}
			return;
		}

		// Lines are separated by CRLF, so "A\r\nB" gives two labels; split drops trailing empty
		// strings.
		String[] array = result.split("\r\n");

		if (searchInfoContainer == null) {
			// Width 1 takes the full width, and height -1 lets the block size itself to its
			// content.
			vlc.add(searchInfoContainer = new VerticalLayoutContainer(), new VerticalLayoutContainer.VerticalLayoutData(1, -1));
			searchInfoContainer.addStyleName(AbiCommonResources.CSS.borderTop());
		}

		// Old lines are cleared so that each applied filter replaces the block instead of adding
		// to it.
		searchInfoContainer.clear();

		for (String line : array) {
			searchInfoContainer.add(createLabel(line), new VerticalLayoutContainer.VerticalLayoutData(1, -1, new Margins(0, 0, 0, 5)));
		}

		// Relayout so that the added or removed block takes or frees its space.
		vlc.forceLayout();
	}

	private Label createLabel(String text) {
		Label label = new Label(text);

		label.addStyleName(AbiCommonResources.CSS.fontSmall());

		return label;
	}
}
