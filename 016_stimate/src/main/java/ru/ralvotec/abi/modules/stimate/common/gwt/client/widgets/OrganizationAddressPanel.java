/*
 * Address panel bound to one organization: loadData remembers the organization id, masks the panel
 * and requests that organization's address. A newly chosen address is linked back to that id under
 * the organizations module.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.RefBookMessages;

public class OrganizationAddressPanel extends BaseAddressPanel {
	private String masterId;
	
	private static final String module = "organizations";
	
	@Override
	public void loadData(String id) {
		masterId = id;
		Mask.mask(this, RefBookMessages.INSTANCE.loadingData());
		addressRpc.getOrganizationsAddress(masterId, defaultSetAddressCallback);
	}
	
	@Override
	public String getGroupId() {
		// Null until loadData has been called.
		return masterId;
	}
	
	@Override
	protected void detectNewAddress(String newAddressId) {
		addressRpc.setAddress(module, null, newAddressId, masterId, new ClientAsyncCallback<>());
	}
}
