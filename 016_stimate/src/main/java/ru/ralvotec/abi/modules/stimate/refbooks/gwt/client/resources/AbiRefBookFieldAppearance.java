package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.field.TwinTriggerFieldDefaultAppearance;

/**
 * Appearance of a reference book field: a twin trigger field whose second trigger is the ellipsis
 * button that opens the reference book.
 */
public class AbiRefBookFieldAppearance extends TwinTriggerFieldDefaultAppearance {

	public interface RefBookFieldResources extends TwinTriggerFieldResources {

		@Override
		@Source({"com/sencha/gxt/theme/base/client/field/ValueBaseField.css",
				"com/sencha/gxt/theme/base/client/field/TextField.css",
				"com/sencha/gxt/theme/base/client/field/TriggerField.css",
				"com/sencha/gxt/theme/base/client/field/TwinTriggerField.css",
				"RefBook.css"})
		TwinTriggerFieldStyle css();

		@Source("triggerEllipsis.png")
		ImageResource triggerEllipsis();
	}

	public AbiRefBookFieldAppearance() {
		this(GWT.<RefBookFieldResources>create(RefBookFieldResources.class));
	}

	public AbiRefBookFieldAppearance(RefBookFieldResources resources) {
		super(resources);
	}
}
