/*
 * ParamsMetadata for the address book with one added flag, useKladr, which stays false until
 * setUseKladr changes it.
 */
package ru.ralvotec.abi.gateway.address.model;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;

public class AddressMetadata extends ParamsMetadata {
    private static final long serialVersionUID = 1L;
    private boolean useKladr;

    public AddressMetadata() {
    }

    public boolean isUseKladr() {
        return useKladr;
    }

    public void setUseKladr(boolean useKladr) {
        this.useKladr = useKladr;
    }
}
