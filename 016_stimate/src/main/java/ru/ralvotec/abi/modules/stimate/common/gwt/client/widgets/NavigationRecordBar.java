/*
 * A deprecated toolbar with first, previous, next and last buttons that delegates record
 * navigation to a NavigationHandler. Each button calls the matching asynchronous handler method
 * with one shared callback. That callback passes the resulting record, or null on failure, to the
 * bar's listeners as a ValueChangeEvent. Button enabling is handled separately: checkEnadled
 * schedules a short delayed task that asks the handler whether a record is selected and whether it
 * is the first or the last.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sencha.gxt.core.client.resources.ThemeStyles;
import com.sencha.gxt.core.client.util.DelayedTask;
import com.sencha.gxt.core.client.util.Margins;
import com.sencha.gxt.widget.core.client.button.ButtonBar;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.BoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

@Deprecated
public class NavigationRecordBar<M> extends ButtonBar implements HasValueChangeHandlers<M> {

	
	public static interface NavigationHandler<M> {
		void getFirst(AsyncCallback<M> callback);
		void getLast(AsyncCallback<M> callback);
		void getNext(AsyncCallback<M> callback);
		void getPrevious(AsyncCallback<M> callback);
		boolean isLast();
		boolean isFirst();
		boolean hasSelected();
	}
	
	// enables/disables navigation buttons depending on what record is
	private DelayedTask enabledButtonsDelaiedTask = new DelayedTask() {
		@Override
		public void onExecute() {
			if (navigationHandler == null || !navigationHandler.hasSelected()) {
				disableButtons();
			} else {
				boolean isNotFirstRecord = !navigationHandler.isFirst();
				boolean isNotLastRecord = !navigationHandler.isLast();
				moveFirstButton.setEnabled(isNotFirstRecord);
				movePreviousButton.setEnabled(isNotFirstRecord);
				moveLastButton.setEnabled(isNotLastRecord);
				moveNextButton.setEnabled(isNotLastRecord);

			}
			
		}
	};

	private final TextButton moveFirstButton;
	private final TextButton movePreviousButton;
	private final TextButton moveNextButton;
	private final TextButton moveLastButton;
	private final SelectEvent.SelectHandler selectButtonHandler;
	private NavigationHandler<M> navigationHandler;

	private final AsyncCallback<M> callback = new AsyncCallback<M>() {
		
		@Override
		public void onFailure(Throwable caught) {
			// Listeners get null on failure, so they have to treat a null value as a navigation
			// that produced no record.
			ValueChangeEvent.fire(NavigationRecordBar.this, null);
			
		}
		
		@Override
		public void onSuccess(M result) {
			ValueChangeEvent.fire(NavigationRecordBar.this, result);
			
		}
	};
	
	
	public NavigationRecordBar(boolean enableBottomBorder) {
		this(null, enableBottomBorder);
	}
	
	public NavigationRecordBar(NavigationHandler<M> handler, boolean enableBottomBorder) {
		this.navigationHandler = handler;
		
		// create and configure handlers
		selectButtonHandler = new SelectEvent.SelectHandler() {

			@Override
			public void onSelect(SelectEvent event) {
				TextButton button = (TextButton) event.getSource();
				if (button == null) {
					return;
				}
				
				handleNavigationButton(button);
				
			}
		};
		
		setTabIndex(0);
		
		if (enableBottomBorder) {
			addStyleName(ThemeStyles.get().style().borderBottom());
		}
		addStyleName(AbiCommonResources.CSS.toolbarBackground());
		setPack(BoxLayoutContainer.BoxLayoutPack.START);
		
		// create and add buttons
		moveFirstButton = createTextButton("<<", "Первая запись");
		add(moveFirstButton, new BoxLayoutContainer.BoxLayoutData(new Margins(3)));

		movePreviousButton = createTextButton("<", "Предыдущая запись");
		add(movePreviousButton,  new BoxLayoutContainer.BoxLayoutData(new Margins(3)));

		moveNextButton = createTextButton(">", "Следующая запись");
		add(moveNextButton,  new BoxLayoutContainer.BoxLayoutData(new Margins(3)));

		moveLastButton = createTextButton(">>", "Последняя запись");
		add(moveLastButton,  new BoxLayoutContainer.BoxLayoutData(new Margins(3)));
		
		// Buttons start disabled and stay so until checkEnadled runs; nothing in this class calls
		// it after a move, so the owner must.
		disableButtons();
		
	}
	
	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<M> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	public void checkEnadled() {
		// Calling this again within the 30 ms window restarts the delay in GXT's DelayedTask, so a
		// burst of calls runs the check once.
		enabledButtonsDelaiedTask.delay(30);
	}
	
	public void disableButtons() {
		moveFirstButton.setEnabled(false);
		movePreviousButton.setEnabled(false);
		moveLastButton.setEnabled(false);
		moveNextButton.setEnabled(false);

	}
	
	private TextButton createTextButton(String text, String toolTipText) {
		TextButton button = new TextButton(text, selectButtonHandler);
		button.setToolTip(toolTipText);
		return button;
	}
	
	private void handleNavigationButton(TextButton button) {
		if (navigationHandler != null) {
			// Buttons are matched by identity against the four fields; with no handler set, clicks
			// do nothing.
			if (button == moveFirstButton) {
				navigationHandler.getFirst(callback);
			} else if (button == movePreviousButton) {
				navigationHandler.getPrevious(callback);
			} else if (button == moveNextButton) {
				navigationHandler.getNext(callback);
			} else if (button == moveLastButton) {
				navigationHandler.getLast(callback);
			}
		}
	}
	
	public void setNavigationHandler(NavigationHandler<M> navigationHandler) {
		// Does not refresh the buttons' enabled state; call checkEnadled afterwards.
		this.navigationHandler = navigationHandler;
	}
	

}
