/*
 * Lets a user search pay types by text and pick one. The SimpleFilterField passes its text to a
 * handler that sends a SearchPayTypes command and replaces the list view's contents with the
 * returned name/ID values. The handler then calls the field's completion callback. A double-click
 * or Enter in the list passes the selected value to the KindPaymentSearchHandler given to the
 * constructor.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.widgets;

import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.core.client.util.KeyNav;
import com.sencha.gxt.data.shared.ListStore;
import com.sencha.gxt.widget.core.client.ListView;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import java.util.Arrays;
import java.util.Collections;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.common.model.RpcRequest;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.rpc.StimateCommonRpc;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordValueProperties;
import ru.ralvotec.common.shared.util.Lists;

public class KindPaymentSearch extends CompositeLayout {

	private final VerticalLayoutContainer container;
	private final SimpleFilterField filterField;
	private final ListView<RecordValue, String> listView;
	private final KindPaymentSearchHandler handler;

	public KindPaymentSearch(KindPaymentSearchHandler kindPaymentSearchHandler) {
		container = new VerticalLayoutContainer();
		handler = kindPaymentSearchHandler;
		filterField = new SimpleFilterField((text, completeCallback) -> {
			RpcRequest par = new RpcRequest("paytypes", "SearchPayTypes").addParameter("Value", text);
			StimateCommonRpc.Async.sendCommandReturnRecordValuesFromArray(par, null, "Name", "ID",
					new BaseAsyncCallback<RecordValue[]>() {
						@Override
						protected void onAny(RecordValue[] result, Throwable throwable) {
							// listView is read only when the reply arrives, and by then the
							// constructor has assigned it.
							ListStore<RecordValue> store = KindPaymentSearch.this.listView.getStore();
							if (throwable == null) {
								store.replaceAll(Lists.isNullOrEmpty(result) ? Collections.emptyList() : Arrays.asList(result));
							} else {
								// A failed search empties the list instead of leaving the results
								// of an earlier search.
								store.replaceAll(Collections.emptyList());
							}
							// Must run after success and failure alike; it clears the field's
							// filtering flag, and without it the field ignores every later search.
							completeCallback.get();
						}
					});
		});

		listView = new ListView<RecordValue, String>(new ListStore<RecordValue>(RecordValueProperties.INSTANCE.key()),
				RecordValueProperties.INSTANCE.value());
		listView.getSelectionModel().setSelectionMode(Style.SelectionMode.SINGLE);
		listView.addDomHandler(new DoubleClickHandler() {
			@Override
			public void onDoubleClick(DoubleClickEvent event) {
				tryHandleResult();
			}
		}, DoubleClickEvent.getType());

		// handle Enter key
		new KeyNav(listView) {
			@Override
			public void onEnter(NativeEvent evt) {
				tryHandleResult();
				// After the selection is handled, the Enter key is kept from reaching outer
				// handlers and from triggering its default action.
				evt.stopPropagation();
				evt.preventDefault();
			}
		};

		// The filter field keeps its own height and the list takes the remaining height.
		container.add(filterField, new VerticalLayoutContainer.VerticalLayoutData(1, -1));
		container.add(listView, new VerticalLayoutContainer.VerticalLayoutData(1, 1));
		initWidget(container);
	}

	private void tryHandleResult() {
		RecordValue si = listView.getSelectionModel().getSelectedItem();
		// With nothing selected, a double-click or Enter does nothing.
		if (si != null) {
			handler.handlerKindPaymentSearch(si);
		}
	}

	public interface KindPaymentSearchHandler {
		void handlerKindPaymentSearch(RecordValue recordValue);
	}

}
