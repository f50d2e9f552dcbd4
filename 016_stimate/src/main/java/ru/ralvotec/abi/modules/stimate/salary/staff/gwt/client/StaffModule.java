/*
 * Errai client entry point for the staff module; apart from what BaseModule does, its only
 * behaviour is supplying the fixed module identifier through getId.
 */
package ru.ralvotec.abi.modules.stimate.salary.staff.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class StaffModule extends BaseModule {

    @Override
    public String getId() {
        return "stimate.staff";
    }

}
