/*
 * Site item backed by a GXT Component. Each lifecycle callback first runs the SiteItem handling
 * and then is passed to the component if it implements the matching IsComponent sub-interface. A
 * null component or one without that interface simply gets nothing.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.google.common.base.Strings;
import com.sencha.gxt.widget.core.client.Component;

public class ComponentSiteItem extends SiteItem implements IsComponent {

    private Component component;

    public ComponentSiteItem(final String id, final String title) {
        this(id, null, title);
    }

    public ComponentSiteItem(final String id, final Component component, final String title) {
        super(id, title);
        this.component = component;
        // A debug id is set only with a component and a non-empty id. With id "reports", the
        // component gets debug id "reports".
        if (component != null && !Strings.isNullOrEmpty(id))
            this.component.ensureDebugId(id);
    }

    @Override
    public Component getComponent() {
        return component;
    }

    /**
     * Replaces the component and applies the item's id as its debug id under the same rule as the
     * constructor.
     */
    public void setComponent(final Component component) {
        this.component = component;
        if (component != null && !Strings.isNullOrEmpty(getId()))
            this.component.ensureDebugId(getId());
    }

    @Override
    public void update(final SiteHost siteHost) {
        super.update(siteHost);
        // Forwarded after super.update, so the item's own update runs first.
        if (component instanceof IsUpdatable)
            ((IsUpdatable) component).update();
    }

    @Override
    public void onActivated(final SiteHost siteHost) {
        super.onActivated(siteHost);
        if (component instanceof IsActivationAware)
            ((IsActivationAware) component).onActivated(siteHost);
    }

    @Override
    public void onDeactivated(final SiteHost siteHost) {
        super.onDeactivated(siteHost);
        if (component instanceof IsActivationAware)
            ((IsActivationAware) component).onDeactivated(siteHost);
    }

    @Override
    public void onAttached(final SiteHost siteHost) {
        super.onAttached(siteHost);
        if (component instanceof IsAttachAware)
            ((IsAttachAware) component).onAttached(siteHost);
    }

    @Override
    public void onDetached(final SiteHost siteHost) {
        super.onDetached(siteHost);
        if (component instanceof IsAttachAware)
            ((IsAttachAware) component).onDetached(siteHost);
    }
}
