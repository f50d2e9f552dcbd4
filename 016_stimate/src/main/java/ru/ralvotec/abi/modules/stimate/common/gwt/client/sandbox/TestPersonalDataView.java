/*
 * Wraps a PersonalDataView built for a new Section whose id is set to "102", so that view can be
 * shown on its own.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.sencha.gxt.widget.core.client.Composite;

import ru.ralvotec.abi.gateway.core.model.Section;
import ru.ralvotec.abi.modules.stimate.salary.personaldata.gwt.client.views.PersonalDataView;

public class TestPersonalDataView extends Composite {

    public TestPersonalDataView() {
        Section section = new Section();
        section.setId("102");

        initWidget(new PersonalDataView(section));
    }
}
