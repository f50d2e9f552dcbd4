package ru.ralvotec.rest.spring;

import static ru.ralvotec.rest.shared.RestConstants.HEADER_EXCEPTION_CLASS;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestController;

import ru.ralvotec.common.util.Exceptions;
import ru.ralvotec.rest.RestException;
import ru.ralvotec.rest.gwt.client.RestSerialazibleException;

/**
 * Default REST-service exception handler 
 */
@ControllerAdvice(annotations = RestController.class)
public class DefaultRestExceptionHandlerAdvice {
  private static final Logger log = LoggerFactory.getLogger(DefaultRestExceptionHandlerAdvice.class);
  
  @ExceptionHandler
  public ResponseEntity<RestException> handleException(Exception e) {
    log.debug("Handle exception in REST method", e);
    Throwable t = Exceptions.unwrap(e);
    RestException restException = new RestException();
    restException.setStatus(Integer.toString(HttpStatus.INTERNAL_SERVER_ERROR.value()));
    restException.setCode(HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase());
    restException.setMessage(t.getMessage());
    restException.setTechnicalDetails(ExceptionUtils.getStackTrace(t));
    restException.setType(t.getClass().getName());
    restException.setTypeSimple(t.getClass().getSimpleName());
    // The answer carries the error's stack as text (technicalDetails); its own stack, that of this handler's call, is none
    restException.setStackTrace(new StackTraceElement[0]);
    // The original exception goes to the client only when it is meant to (RestSerialazibleException): Jackson writes
    // an exception's whole bean graph, and others may hold the request or the server (an unreadable body's
    // HttpMessageNotReadableException holds the input message and through it the servlet request)
    if (t instanceof RestSerialazibleException) {
      restException.setOriginalCause(t);
    }
    
    ResponseEntity<RestException> result =
    ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .header(HEADER_EXCEPTION_CLASS, RestException.class.getName())
            .body(restException);
    return result;
  }
  
  
}
