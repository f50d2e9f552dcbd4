/*
 * Shared acceptance rule for the configurator's section providers: a section is taken only when
 * the client configuration has the configurator-available parameter and the section's class id
 * equals the subclass's id.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.client.services.impl;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.StimateClientInfo;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.services.SectionViewProvider;

public abstract class BaseConfiguratorSectionViewProvider implements SectionViewProvider {

    @Override
    public boolean accepts(Section section) {
        // Only the key's presence is checked, not its value.
        return StimateClientInfo.getConfiguration().getParams().containsKey("stimate.config.configurator.available") &&
                getSectionClsid().equals(section.getClsid());
    }

    protected abstract String getSectionClsid();

}
