/*
 * Address panel that stores the id passed to loadData and, when the id is not null, masks itself
 * and fetches that address through the inherited addressRpc with its default callback. A newly
 * found address id is then saved under the "address" module.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import ru.ralvotec.abi.common.gwt.client.util.Mask;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.ClientAsyncCallback;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.RefBookMessages;

/**
 * Панель адреса: загружает адрес по идентификатору и сохраняет новый адрес в модуле address.
 */
public class StandartAddressPanel extends BaseAddressPanel {
    private static final String module = "address";
    private String addressId;

    @Override
    public void loadData(String id) {
        this.addressId = id;
        // A null id replaces the stored id and loads nothing.
        if (addressId == null) {
            return;
        }
        Mask.mask(this, RefBookMessages.INSTANCE.loadingData());
        addressRpc.getAddressInfo(addressId, defaultSetAddressCallback);
    }

    @Override
    protected void detectNewAddress(String newAddressId) {
        // Only the new address id and the module name are passed; the other arguments are null,
        // and the call uses a plain ClientAsyncCallback.
        addressRpc.setAddress(module, null, newAddressId, null,
                new ClientAsyncCallback<>());
    }

}
