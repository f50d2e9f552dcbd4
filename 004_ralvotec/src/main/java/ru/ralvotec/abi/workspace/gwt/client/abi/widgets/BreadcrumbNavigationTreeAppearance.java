/*
 * Tree appearance for the breadcrumb dropdown. It generates one style from the base GXT tree
 * stylesheet together with BreadcrumbNavigationTree.css, and it reports zero margins. The
 * no-argument constructor obtains the resource bundle through GWT.create, while the other
 * constructor takes a bundle from the caller.
 */
package ru.ralvotec.abi.workspace.gwt.client.abi.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.sencha.gxt.core.client.util.Margins;

public class BreadcrumbNavigationTreeAppearance extends NavigationTreeAppearance {
    public interface BreadcrumbNavigationTreeResources extends NavigationTreeAppearance.NavigationTreeResources {

        /**
         * Both CSS sources are compiled into one generated style, so the breadcrumb rules apply on
         * top of the base tree class names.
         */
        @Override
        @ClientBundle.Source({"com/sencha/gxt/theme/base/client/tree/Tree.css", "BreadcrumbNavigationTree.css"})
        BreadcrumbNavigationTreeStyle style();
    }

    interface BreadcrumbNavigationTreeStyle extends NavigationTreeAppearance.NavigationTreeStyle {
    }

    /**
     * Kept with the breadcrumb-specific types so that subclasses can reach the narrowed resources
     * and style without casts.
     */
    protected BreadcrumbNavigationTreeResources resources;

    protected BreadcrumbNavigationTreeStyle style;

    public BreadcrumbNavigationTreeAppearance() {
        this(GWT.<BreadcrumbNavigationTreeResources> create(BreadcrumbNavigationTreeResources.class));
    }

    public BreadcrumbNavigationTreeAppearance(BreadcrumbNavigationTreeResources resources) {
        super(resources);
        this.resources = resources;
        this.style = this.resources.style();
    }

    @Override
    public Margins getMargins() {
        // Zero on all four sides.
        return new Margins(0);
    }

}
