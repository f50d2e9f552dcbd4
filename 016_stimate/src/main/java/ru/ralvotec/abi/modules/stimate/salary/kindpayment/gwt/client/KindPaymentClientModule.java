/*
 * Registers two view factories with StimateViewRegister under fixed identifiers when the module
 * initializes: one builds a KindPaymentSettingView for the configured section, the other a
 * ClassifierView over "clsbook" bound to the section id and object type.
 */
package ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client;

import org.jboss.errai.ioc.client.api.EntryPoint;

import ru.ralvotec.abi.modules.stimate.common.gwt.client.views.StimateViewRegister;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.ClassifierView;
import ru.ralvotec.abi.modules.stimate.salary.kindpayment.gwt.client.views.KindPaymentSettingView;
import ru.ralvotec.abi.workspace.gwt.client.BaseModule;

/**
 * Клиентский модуль.
 */
@EntryPoint
public class KindPaymentClientModule extends BaseModule {

    @Override
    public String getId() {
        return "stimate.salary.kindpayment";
    }

    @Override
    public void initialize() {
        // Each factory receives its config when the view is created, so the section and object
        // type come from the caller rather than from this module.
        StimateViewRegister.register("{B9D28843-34BE-11D4-B977-C74803C52043}",
            (StimateViewRegister.StimateViewConfig config)
                -> new KindPaymentSettingView(config.getSection()));
        StimateViewRegister.register("{37912C20-59B2-415F-8F59-DE7F85AABB00}",
            (StimateViewRegister.StimateViewConfig config)
                -> new ClassifierView("clsbook",
                config.getSection().getId(),
                config.getObjType()));
    }
}
