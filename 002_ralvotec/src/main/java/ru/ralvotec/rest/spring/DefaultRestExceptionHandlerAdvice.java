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
    restException.setOriginalCause(t);
    
    ResponseEntity<RestException> result =
    ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
            .header(HEADER_EXCEPTION_CLASS, RestException.class.getName())
            .body(restException);
    return result;
  }
  
  
}
