/*
 * GWT module entry point, also marked for Errai IOC, whose load step only starts Application.go().
 */
package ru.ralvotec.abi.modules.app.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.Application;

/**
 * Application's entry point
 *
 */
@EntryPoint
public class AppEntryPoint implements com.google.gwt.core.client.EntryPoint {

    public void onModuleLoad() {
        Application.go();
    }
}
