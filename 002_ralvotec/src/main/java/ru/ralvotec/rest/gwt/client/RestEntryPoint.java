/*
 * At module load, sets RestyGWT defaults: an empty service root, RestExceptionMapper for failed
 * statuses, a timestamp date format and RestDispatcher for sending.
 */
package ru.ralvotec.rest.gwt.client;

import com.google.gwt.core.client.EntryPoint;

import org.fusesource.restygwt.client.Defaults;

public class RestEntryPoint implements EntryPoint {

    public void onModuleLoad() {
        Defaults.setServiceRoot("");
        Defaults.setExceptionMapper(new RestExceptionMapper());
        Defaults.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Defaults.setDispatcher(new RestDispatcher());
    }
}
