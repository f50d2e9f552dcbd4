/*
 * Shows a parameter dialog when the server asks for one, then reports whether the user confirmed
 * it. handle reads the request parameters, builds a modal ParamsDialog and listens for its hide
 * event. The hide listener reads only the dialog's cancelled flag, which button clicks set and a
 * server reply can also set. It turns that flag into a result of "1" or "0" and resumes execution
 * through the callback.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.handlers;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.sencha.gxt.widget.core.client.Dialog;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;
import com.sencha.gxt.widget.core.client.event.DialogHideEvent;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import java.util.HashMap;
import java.util.Map;

import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateAsyncResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponse;
import ru.ralvotec.abi.gateway.core.model.StimateIntermediateResponseParameter;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateAsyncResponseCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermadiateResponseHandler;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerCallback;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.async.StimateIntermediateResponseHandlerKey;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.ParamsView;

// Показывает диалог параметрического запроса и по его закрытию возобновляет выполнение с результатом.
class ExecuteParamDialogHandler implements StimateIntermadiateResponseHandler {
	
	/**
	 * Modal dialog that hosts a ParamsView. cancelled starts true, so closing the dialog any way
	 * other than a confirmed Select reports cancellation.
	 */
	private static class ParamsDialog extends Dialog implements SelectEvent.SelectHandler {
		private boolean cancelled = true;
		private TextButton selectButton;
		private VerticalLayoutContainer container = new VerticalLayoutContainer(); // для динамического навешивания Label Title.
		private Label titleLabel;
		private String programId;
		private String path;
		private boolean closeAfterEvent;
		
		ParamsDialog(final String path, String programId, boolean closeAfterEvent) {
			this.path = path;
			this.programId = programId;
			this.closeAfterEvent = closeAfterEvent;
			setModal(true);
			// Each side is capped at 600 pixels and shrinks to fit the page. For example, an
			// 800x500 page gives a 600x500 dialog.
			setSize(Math.min(600, RootPanel.get().getOffsetWidth()) + "px", Math.min(600, RootPanel.get().getOffsetHeight()) + "px");
			setMaximizable(true);
			// With no event program, the dialog's own button handling hides it on any click. With
			// an event program, onSelect decides when to hide.
			setHideOnButtonClick(programId == null);
			getButtonBar().clear();
			selectButton = new TextButton("Выбрать", this);
			getButtonBar().add(selectButton);
			getButtonBar().add(new TextButton("Отмена", this));
			ParamsView pv = new ParamsView(path, programId) {
				@Override
				protected void onParamMetadataLoaded(ParamsMetadata metadata) {
					setHeadingText(metadata.getCaption());
					if (!Strings.isNullOrEmpty(metadata.getTitle())) {
						// Splitting on a single backslash keeps only the last segment, so a title
						// with no backslash is shown whole.
						String[] splitedTitle = metadata.getTitle().split("\\\\"); // пример: /_Templates/\NdfLIdGet
						// An existing label is only given new text, so repeated metadata loads
						// never stack labels.
						if (titleLabel == null) {
							// Index 0 places the title above the params view, and a height of -1
							// lets the label keep its own height.
							container.insert(titleLabel = new Label(splitedTitle[splitedTitle.length - 1]), 0, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
						} else {
							titleLabel.setText(splitedTitle[splitedTitle.length - 1]);
						}
					}
				}
			};
			container.add(pv, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
			setWidget(container);
			
		}

		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public void onSelect(SelectEvent event) {
			// The flag must be set before onButtonPressed, because with no program that call hides
			// the dialog and the hide listener reads the flag.
			cancelled = event.getSource() != selectButton;
			onButtonPressed((TextButton) event.getSource());
			// With an event program the flag is reset to cancelled, and only a server reply can
			// clear it.
			if (programId != null) {
				cancelled = true;
				if (event.getSource() == selectButton) {
					// Select calls programs/DialogButtonClick with the path, the program id and ID
					// 0. The dialog stays open while the call runs.
					StimateCommonRpc.Async.sendCommandReturnStringFromAttributeAsync("Result", new RpcRequest("programs", "DialogButtonClick")
							.addParameter("Path", path)
							.addParameter("ProgID", programId)
							.addParameter("ID", 0),
							new StimateAsyncResponseCallback<String>(this) {
								@Override
								protected void success(StimateAsyncResponse<String> result) {
									super.success(result);
									// The dialog closes as confirmed only when closeAfterEvent is
									// set and the server returns "1". Any other reply leaves it
									// open.
									if (closeAfterEvent && "1".equals(result.getResult())) {
										cancelled = false;
										hide();
									}
								}
							});
					
				} else {
					hide();
				}
			}
		}
	}
	
	
	private static final StimateIntermediateResponseHandlerKey KEY = new StimateIntermediateResponseHandlerKey("programs", "ExecuteParamDialog");
	
	@Override
	public StimateIntermediateResponseHandlerKey getKey() {
		return KEY;
	}

	@Override
	public void handle(final String dispatchSessionId, final StimateIntermediateResponse callbackResponse, final StimateIntermediateResponseHandlerCallback callback) {
		Map<String, StimateIntermediateResponseParameter> params = callbackResponse.getParams();
		// "path" must be present in the request; the other two parameters are optional.
		String path = params.get("path").asString();
		// Absent, or any value other than "1", gives false.
		boolean closeAfterEvent = params.containsKey("closeAfterEvent") ? "1".equals(params.get("closeAfterEvent").asString()) : false;
		// Without ExecEvent the program id is null, which switches the dialog to plain
		// hide-on-click behaviour.
		String eventProgId = params.containsKey("ExecEvent") ? params.get("ExecEvent").asString() : null;
		ParamsDialog paramsDialog = new ParamsDialog(path, eventProgId, closeAfterEvent);
		paramsDialog.addDialogHideHandler(new DialogHideEvent.DialogHideHandler() {
			@Override
			public void onDialogHide(DialogHideEvent event) {
				Map<String, StimateIntermediateResponseParameter> resumeParams = new HashMap<>();
				// A confirmed dialog gives "1" under "result", and Cancel gives "0".
				resumeParams.put("result", new StimateIntermediateResponseParameter(((ParamsDialog) event.getSource()).isCancelled() ? "0" : "1"));
				callback.onComplete(new StimateIntermediateResponseParameter(resumeParams));
			}
		});
		paramsDialog.show();
	}

}
