/*
 * Wraps a RefBooksView, chosen from the RefBook's class id or module, as a closable workspace site
 * item and forwards activation and deactivation to that view on a deferred schedule.
 */
package ru.ralvotec.abi.modules.stimate.refbooks.gwt.client;

import com.google.gwt.core.client.Scheduler;

import ru.ralvotec.abi.gateway.refbook.model.RefBook;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.NFARefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.OrganizationRefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.PersonRefBooksView;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.views.RefBooksView;
import ru.ralvotec.abi.workspace.gwt.client.ComponentSiteItem;
import ru.ralvotec.abi.workspace.gwt.client.SiteHost;

public class RefBooksSiteItem extends ComponentSiteItem {

    public RefBooksSiteItem(String id, String title, RefBook refBook) {
        super(id, createRefBooksView(id, refBook), title);
    }

    /**
     * Checks run in order: the class id first, then module "organizations", then "persons", and
     * the generic view for everything else. Every variant receives the same id, module, objtype
     * and section id.
     */
    private static RefBooksView createRefBooksView(String id, RefBook refBook) {
        if ("{E39CC90D-5F17-4FDF-883E-E75DEA69BE60}".equals(refBook.getClsId())) {
            return new NFARefBooksView(id, refBook.getModule(), refBook.getObjtype(), refBook.getSectionId());
        } else if ("organizations".equals(refBook.getModule())) {
            return new OrganizationRefBooksView(id, refBook.getModule(), refBook.getObjtype(), refBook.getSectionId());
        } else if ("persons".equals(refBook.getModule())) {
            return new PersonRefBooksView(id, refBook.getModule(), refBook.getObjtype(), refBook.getSectionId());
        }
        return new RefBooksView(id, refBook.getModule(), refBook.getObjtype(), refBook.getSectionId());
    }

    /**
     * The cast matches the component, which always comes from createRefBooksView.
     */
    private RefBooksView getRefBooksView() {
        return (RefBooksView) getComponent();
    }

    @Override
    public void onActivated(SiteHost siteHost) {
        // getRefBooksView() is evaluated now, but onActivate runs only after the current browser
        // event has finished processing.
        Scheduler.get().scheduleDeferred(
                getRefBooksView()::onActivate
        );
    }

    @Override
    public void onDeactivated(SiteHost siteHost) {
        // Deferred like activation, so deactivation also runs after the current event has
        // finished.
        Scheduler.get().scheduleDeferred(
                getRefBooksView()::onDeactivate
        );
    }
}
