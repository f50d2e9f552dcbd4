/*
 * Gives access to a GXT Component, with optional callback interfaces that ComponentSiteItem
 * forwards to the component when it implements them.
 */
package ru.ralvotec.abi.workspace.gwt.client;

import com.sencha.gxt.widget.core.client.Component;

public interface IsComponent {

    Component getComponent();

    interface IsActivationAware {
        void onActivated(SiteHost siteHost);

        void onDeactivated(SiteHost siteHost);
    }

    interface IsAttachAware {
        void onAttached(SiteHost siteHost);

        void onDetached(SiteHost siteHost);
    }

    interface IsUpdatable {
        void update();
    }
}
