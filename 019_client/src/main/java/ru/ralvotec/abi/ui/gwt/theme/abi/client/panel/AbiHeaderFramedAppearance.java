/*
 * Header appearance for framed panels. It reuses AbiDefaultHeaderAppearance unchanged and supplies
 * only a bundle whose style stacks AbiFramedHeader.css on top of Header.css and
 * AbiHeaderStyle.css, with a horizontally repeating background image.
 */
package ru.ralvotec.abi.ui.gwt.theme.abi.client.panel;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.sencha.gxt.theme.base.client.widget.HeaderDefaultAppearance;

import ru.ralvotec.abi.ui.gwt.theme.abi.client.common.AbiCommonResources;

public class AbiHeaderFramedAppearance extends AbiDefaultHeaderAppearance {

    public interface AbiFramedHeaderResources extends HeaderDefaultAppearance.HeaderResources, AbiCommonResources {
        @Override
        @Source({"com/sencha/gxt/theme/base/client/widget/Header.css", "AbiHeaderStyle.css", "AbiFramedHeader.css"})
        AbiHeaderFramedStyle style();

        @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
        ImageResource headerBackground();
    }

    /**
     * Adds a widgetPanel class name to the stock header classes; that class must be defined in one
     * of the merged sheets.
     */
    public interface AbiHeaderFramedStyle extends HeaderDefaultAppearance.HeaderStyle {
        String widgetPanel();
    }

    public AbiHeaderFramedAppearance() {
        this(GWT.<AbiFramedHeaderResources>create(AbiFramedHeaderResources.class),
            GWT.<HeaderDefaultAppearance.Template>create(HeaderDefaultAppearance.Template.class));
    }

    /**
     * Constructor sets resources
     */
    public AbiHeaderFramedAppearance(AbiFramedHeaderResources resources, HeaderDefaultAppearance.Template template) {
        // Passes straight to the parent constructor, which accepts any HeaderResources.
        super(resources, template);
    }
}
