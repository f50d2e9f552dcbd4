/*
 * A GXT test view that puts four buttons in one horizontal row. Each button calls one method of
 * the security sandbox RPC service through its shared async proxy and shows the returned string in
 * a browser alert. Three buttons send "OK" to server methods guarded by a role or a permission
 * annotation. The fourth asks for the server's text of the current principal. Only success is
 * overridden here, so failures get whatever handling BaseAsyncCallback gives.
 */
package ru.ralvotec.abi.modules.security.sandbox.client;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.sencha.gxt.widget.core.client.Composite;
import com.sencha.gxt.widget.core.client.button.TextButton;
import com.sencha.gxt.widget.core.client.container.HBoxLayoutContainer;
import com.sencha.gxt.widget.core.client.event.SelectEvent;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.modules.security.sandbox.client.rpc.TestSecuritySanboxRpc;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;

@TestView
public class TestSecuritySandbox extends Composite {

	/**
	 * Root widget handed to initWidget; the button row is its only child.
	 */
	private VerticalPanel container = new VerticalPanel();

	public TestSecuritySandbox() {
		HBoxLayoutContainer hbox = new HBoxLayoutContainer();
		container.add(hbox);

		hbox.add(new TextButton("Must have USER role", this::onMusrHaveUserRole));
		hbox.add(new TextButton("Must have ADMIN role", this::onMustHaveAdminRole));
		hbox.add(new TextButton("Must have SOME permission", this::onMustHaveSomePermission));
		hbox.add(new TextButton("Get UserDetails", this::onGetUserDetails));

		// Composite needs its wrapped widget set before it is attached, so this runs after the row
		// is built.
		initWidget(container);
	}

	private void onMusrHaveUserRole(SelectEvent e) {
		// The server returns the message unchanged, so the alert reads "OK" when the role check
		// lets the call through.
		TestSecuritySanboxRpc.Async.allowForUserRole("OK", new BaseAsyncCallback<String>() {
			@Override
			protected void success(String result) {
				Window.alert(result);
			}
		});
	}

	private void onMustHaveAdminRole(SelectEvent e) {
		TestSecuritySanboxRpc.Async.allowForAdminRole("OK", new BaseAsyncCallback<String>() {
			@Override
			protected void success(String result) {
				Window.alert(result);
			}
		});
	}

	private void onMustHaveSomePermission(SelectEvent e) {
		TestSecuritySanboxRpc.Async.mustHaveSomePermission("OK", new BaseAsyncCallback<String>() {
			@Override
			protected void success(String result) {
				Window.alert(result);
			}
		});
	}

	private void onGetUserDetails(SelectEvent e) {
		// Takes no message; the alert shows the principal's string as built on the server.
		TestSecuritySanboxRpc.Async.getUserDetails(new BaseAsyncCallback<String>() {

			@Override
			protected void success(String result) {
				Window.alert(result);
			}
		});
	}

}
