/*
 * GWT client bundle for a twin-trigger field whose second trigger shows an ellipsis, with separate
 * images for the normal, focused and hovered states.
 */
package ru.ralvotec.abi.common.gwt.client.resources;

import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.field.TwinTriggerFieldDefaultAppearance.TwinTriggerFieldResources;
import com.sencha.gxt.theme.base.client.field.TwinTriggerFieldDefaultAppearance.TwinTriggerFieldStyle;

/**
 * Ресурсы поля со списком и кнопкой действия: вторая кнопка поля показывает многоточие (обычное, в фокусе,
 * под указателем).
 */
public interface ActionComboBoxResources extends TwinTriggerFieldResources {

    /**
     * The GXT base style sheets are combined in the listed order, with ActionComboBox.css last, so
     * its rules follow the base rules.
     */
    @Override
    @Source({ "com/sencha/gxt/theme/base/client/field/ValueBaseField.css", "com/sencha/gxt/theme/base/client/field/TextField.css",
            "com/sencha/gxt/theme/base/client/field/TriggerField.css", "com/sencha/gxt/theme/base/client/field/TwinTriggerField.css",
            "ActionComboBox.css" })
    TwinTriggerFieldStyle css();

    /**
     * GWT resolves these relative image names against this interface's package.
     */
    @Source("triggerEllipsis.png")
    ImageResource triggerEllipsis();

    @Source("triggerEllipsisFocus.png")
    ImageResource triggerEllipsisFocus();

    @Source("triggerEllipsisOver.png")
    ImageResource triggerEllipsisOver();
}
