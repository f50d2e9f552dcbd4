/*
 * REST contract under security/certificate that the client and server both use: reading attributes
 * from an uploaded certificate and checking that a user's chosen certificate is not already
 * assigned.
 */
package ru.ralvotec.abi.modules.security.certificate.rest;

import com.google.gwt.core.shared.GWT;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ralvotec.abi.common.gwt.client.validation.ValidationResult;
import ru.ralvotec.abi.modules.security.certificate.model.CertificateAttributes;
import ru.ralvotec.abi.modules.security.context.WorkspaceUserDetails;
import ru.ralvotec.common.gwt.shared.future.Future;
import ru.ralvotec.rest.annotations.ApiRequestMapping;
import ru.ralvotec.rest.annotations.Get;
import ru.ralvotec.rest.annotations.Post;
import ru.ralvotec.rest.gwt.client.FutureRestService;

@ApiRequestMapping("security/certificate")
public interface CertificateRest extends FutureRestService {

  /**
   * On a GWT client this holds the generated service proxy. On the server GWT.isClient() is false,
   * so it is null.
   */
  CertificateRest $ = GWT.isClient()? GWT.create(CertificateRest.class):null;

  /**
   * deferredId names an uploaded file kept by the deferred-files manager.
   */
  @Get("certificateAttributes")
  Future<CertificateAttributes> getCertificateAttributes(@RequestParam String deferredId);

  @Post("validate")
  Future<ValidationResult> validateCertificateUser(@RequestBody WorkspaceUserDetails user);

}
