/*
 * Holds the certificate image as a GWT client resource, created through GWT.create and shared
 * through the constant.
 */
package ru.ralvotec.abi.modules.security.certificate.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface CertificateClientResources extends ClientBundle {
    CertificateClientResources $ = GWT.create(CertificateClientResources.class);

    ImageResource certificate();
}
