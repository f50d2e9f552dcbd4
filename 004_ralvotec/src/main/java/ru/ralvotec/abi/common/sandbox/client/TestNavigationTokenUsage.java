/*
 * Keeps a grid's selected row and the "docId" parameter of the browser history token in step, in
 * both directions, while the view is active. Activation registers a history listener and selects
 * the row the token names; deactivation removes the listener. Selecting a row writes its id back
 * with History.replaceItem without firing events, so no new history entry appears and
 * onHistoryChanged is not triggered. Each path first checks supportsCurrentToken, so tokens meant
 * for other views are ignored. The token is parsed fresh from History on each call rather than
 * cached.
 */
package ru.ralvotec.abi.common.sandbox.client;

import com.allen_sauer.gwt.log.client.Log;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.History;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.sandbox.client.common.TestModel;
import ru.ralvotec.abi.common.sandbox.client.common.TestModelGrid;
import ru.ralvotec.abi.workspace.gwt.client.IsComponent;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;
import ru.ralvotec.abi.workspace.gwt.client.navigation.Token;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestNavigationTokenUsage extends CompositeLayout implements IsComponent.IsActivationAware, IsComponent.IsAttachAware {

	private TestModelGrid grid;
	/**
	 * Set in onActivated and removed in onDeactivated, so deactivation expects an earlier
	 * activation.
	 */
	private HandlerRegistration historyHandler;

    public TestNavigationTokenUsage() {
      VerticalLayoutContainer vlc = new VerticalLayoutContainer();
      grid = new TestModelGrid();
      grid.getSelectionModel().addSelectionHandler(this::onSelection);
      vlc.add(grid, new VerticalLayoutContainer.VerticalLayoutData(600, 400, new Margins(5)));
      initWidget(vlc);
    }

	@Override
	public void onActivated(SiteHost siteHost) {
		Log.debug("onActivated, Toket=" + token());

		// we handle history change only here
		historyHandler = History.addValueChangeHandler(this::onHistoryChanged);

		// if current token is not supported by this view, just skip any further actions
		if (!supportsCurrentToken()) return;

		syncSelectionWithToken();
	}

	@Override
	public void onDeactivated(SiteHost siteHost) {
		Log.debug("onDeactivated, Toket=" + token());
		historyHandler.removeHandler();
	}

	@Override
	public void onAttached(SiteHost siteHost) {
		Log.debug("onAttached, Toket=" + token());
	}

	@Override
	public void onDetached(SiteHost siteHost) {
		Log.debug("onDetached, Toket=" + token());
	}

	private Token token() {
		// Parsed anew on each call so it always reflects the current history state.
		return Token.fromFragment(History.getToken());
	}

	private void syncSelectionWithToken() {
		String docId = token().getParam("docId");
		// With no docId in the token the current selection is left as is.
		if (docId != null) {
			TestModel selectedItem = grid.getSelectionModel().getSelectedItem();
			// Selecting fires onSelection, which then finds the ids equal and writes nothing, so
			// the comparison here avoids a needless reselect.
			if (selectedItem == null || !selectedItem.getId().equals(docId)) {
				TestModel model = grid.getStore().findModelWithKey(docId);
				// An id with no matching row leaves the selection unchanged; select with false
				// replaces any existing selection.
				if (model != null)
					grid.getSelectionModel().select(model, false);
			}
		}
	}

	private void onSelection(SelectionEvent<TestModel> e) {
		TestModel selectedItem = e.getSelectedItem();
		Token token = token();
	  String docId = token.getParam("docId");
	  // A missing docId compares unequal, so the first selection always writes the parameter.
	  if (supportsCurrentToken() && selectedItem != null && !selectedItem.getId().equals(docId))
	  {
      // we need to update docId token parameter and replace current history item
      token.setParam("docId", selectedItem.getId());
      Log.debug("onSelection: History.replaceItem: token=" + token + ", selection=" + selectedItem.getId());
      // The false argument suppresses the ValueChangeEvent, so onHistoryChanged does not run for
      // this replacement.
      History.replaceItem(token.toFragment(), false);
	  }
	}

  private void onHistoryChanged(ValueChangeEvent<String> e) {
    // skip if current page is not handled by this view
    if (!supportsCurrentToken()) return;
    Log.debug("onHistoryChanged: " + e.getValue());
    syncSelectionWithToken();
  }

	private boolean supportsCurrentToken() {
		Token token = token();
		// in this example view can be used in the "test" module, "test" view and any "view" token param: "TestNavigationTokenUsage"
		return "test".equalsIgnoreCase(token.getModule()) &&
				"test".equalsIgnoreCase(token.getView()) &&
						"TestNavigationTokenUsage".equalsIgnoreCase(token.getParam("view"));
	}
}
