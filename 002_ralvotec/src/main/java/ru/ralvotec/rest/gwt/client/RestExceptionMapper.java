/*
 * Turns failed HTTP responses into exceptions. When the X-SSK-Exception-Class header names
 * RestException, the JSON body is decoded into one; otherwise RestyGWT's default mapping applies.
 */
package ru.ralvotec.rest.gwt.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Response;

import org.fusesource.restygwt.client.ExceptionMapper;
import org.fusesource.restygwt.client.JsonEncoderDecoder;
import org.fusesource.restygwt.client.Method;

import ru.ralvotec.rest.RestException;

public class RestExceptionMapper extends ExceptionMapper {

    private static final RestExceptionCodec restExceptionCodec = GWT.create(RestExceptionCodec.class);

    public interface RestExceptionCodec extends JsonEncoderDecoder<RestException> {}

    @Override
    public Throwable createFailedStatusException(Method method, Response response) {
        String exceptionClass = response.getHeader("X-SSK-Exception-Class");
        Throwable exception = null;
        if (!Strings.isNullOrEmpty(exceptionClass)) {
            exception = createException(exceptionClass, method, response);
        }
        // A missing or empty header, or any class other than RestException, yields null from
        // createException and falls back to the default exception.
        return exception != null ? exception : super.createFailedStatusException(method, response);
    }

    private Throwable createException(String exceptionClass, Method method, Response response) {
        if (exceptionClass.equals(RestException.class.getName())) {
            RestException restException = restExceptionCodec.decode(response.getText());
            // The decoded original cause, when present, is returned instead of the wrapper itself.
            return restException.getOriginalCause() != null ? restException.getOriginalCause() : restException;
        }
        return null;
    }
}
