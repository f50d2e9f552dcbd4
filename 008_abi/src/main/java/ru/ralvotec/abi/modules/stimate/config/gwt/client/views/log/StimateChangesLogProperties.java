/*
 * Declares typed accessors for the change-log model, whose implementation GWT.create generates
 * through PropertyAccess by binding each method to the model property of the same name. The column
 * model reads its cell values through the value providers. The view's tree store takes its record
 * keys from id().
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.views.log;

import com.google.gwt.core.shared.GWT;
import com.sencha.gxt.core.client.ValueProvider;
import com.sencha.gxt.data.shared.ModelKeyProvider;
import com.sencha.gxt.data.shared.PropertyAccess;

import java.util.Date;

import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.StimateChangesLog;

public interface StimateChangesLogProperties extends PropertyAccess<StimateChangesLog> {

    StimateChangesLogProperties INSTANCE = GWT.create(StimateChangesLogProperties.class);

    /**
     * Key provider for the TreeStore; it reads the record id, not entityId, so placeholder records
     * that have no entityId yet still get a key.
     */
    ModelKeyProvider<StimateChangesLog> id();

    ValueProvider<StimateChangesLog, Integer> entityId();

    ValueProvider<StimateChangesLog, String> entityName();

    ValueProvider<StimateChangesLog, String> actionTypeName();

    ValueProvider<StimateChangesLog, String> userName();

    ValueProvider<StimateChangesLog, String> configName();

    ValueProvider<StimateChangesLog, String> ipAddress();

    ValueProvider<StimateChangesLog, Date> eventDate();

    ValueProvider<StimateChangesLog, String> oldState();

    ValueProvider<StimateChangesLog, String> newState();
}
