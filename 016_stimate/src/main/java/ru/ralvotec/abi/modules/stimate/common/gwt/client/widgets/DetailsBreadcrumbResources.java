package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;

/**
 * GWT Resources of DetailsBreadcrumb
 */
@Deprecated
public interface DetailsBreadcrumbResources extends ClientBundle {
    /** An instance of this subinterface of Resources. */
    DetailsBreadcrumbResources RESOURCES = GWT.create(DetailsBreadcrumbResources.class);

    /** An instance of this subinterface of Css. */
    Styles CSS = RESOURCES.css();

    /** Ensure styles are injected. */
    boolean[] _injected = { CSS.ensureInjected() };

    /**
     * Styles.
     */
    @Source("DetailsBreadcrumb.css")
    Styles css();

    /**
     * DetailsBreadcrumbResources CSS Resource.
     */
    public interface Styles extends CssResource {
        /**
         * CSS class names from DetailsBreadcrumb.css; the _injected field above makes sure the
         * stylesheet is injected as soon as this interface is first loaded.
         */
        String label();
        String container();
    }
}
