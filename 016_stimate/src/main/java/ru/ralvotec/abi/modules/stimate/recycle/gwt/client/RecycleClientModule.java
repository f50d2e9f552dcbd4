/*
 * When the module initializes, it registers a recycle-bin view factory under a fixed class id;
 * each call to the factory builds a RecycleView for the section in its config.
 */
package ru.ralvotec.abi.modules.stimate.recycle.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.recycle.gwt.client.view.RecycleView;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

@EntryPoint
public class RecycleClientModule extends BaseModule{
    @Override
    public String getId() {
        return "stimate.recycle";
    }

    @Override
    public void initialize() {
        // The module id is passed as the view's site item id, so the status bar group is looked up
        // under "stimate.recycle".
        StimateViewRegister.register("{4124FBDE-F767-406B-B976-E703E0DE410C}",
                config -> new RecycleView(config.getSection(), getId()));
    }
}
