/*
 * Registers the logging client module as an Errai entry point and gives it the module id "log".
 */
package ru.ralvotec.abi.modules.logging.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class LoggingClientModule extends BaseModule {
    @Override
    public String getId() {
        return "log";
    }
}
