/*
 * Hosts the accounts section as a vertical layout, with a toggle bar on top and one content view
 * below that switches between the transaction journal and the accounts book. Each content view is
 * built on first selection and then reused, so switching back shows the existing instance instead
 * of constructing a new one. The journal view is created in the constructor because its toggle
 * starts pressed.
 */
package ru.ralvotec.abi.modules.stimate.account.gwt.client.views;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.sencha.gxt.widget.core.client.container.VerticalLayoutContainer;

import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.common.gwt.client.widgets.ToggleButtonBar;
import ru.ralvotec.abi.gateway.core.model.Section;

public class AccountView extends CompositeLayout {

    private enum ViewMode {
        TransactionJournal,
        AccountsBook
    }

    public interface I18n extends Messages {
        I18n MESSAGES = GWT.create(I18n.class);

        @DefaultMessage("Журнал проводок")
        String transactionJournalButtonCaption();
        @DefaultMessage("План счетов")
        String accountsBookButtonCaption();
    }

    private VerticalLayoutContainer mainLayout;
    private TransactionJournalView transactionJournalView;
    private AccountsBookView accountsBookView;

    public AccountView(final Section section) {
        ToggleButtonBar<ViewMode> toggleButtonBar = new ToggleButtonBar<>();
        toggleButtonBar.addToggleButton(I18n.MESSAGES.transactionJournalButtonCaption(), ViewMode.TransactionJournal, true);
        toggleButtonBar.addToggleButton(I18n.MESSAGES.accountsBookButtonCaption(), ViewMode.AccountsBook);
        // The handler reads mainLayout only when a toggle fires, and by then the constructor below
        // has assigned it.
        toggleButtonBar.addValueChangeHandler(event -> {
            // Index 1 holds the current content view; index 0 is the toggle bar, which stays in
            // place.
            mainLayout.remove(1);
            switch (event.getValue()) {
                case TransactionJournal:
                    if (transactionJournalView == null) {
                        transactionJournalView = new TransactionJournalView(section);
                    }
                    mainLayout.add(transactionJournalView, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));
                    break;
                case AccountsBook:
                    if (accountsBookView == null) {
                        accountsBookView = new AccountsBookView(section);
                    }
                    mainLayout.add(accountsBookView, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));
                    break;
                default:
                    /*no-op*/
            }
            // Forces a relayout so the newly added view is sized to fill the remaining height.
            mainLayout.forceLayout();
        });
        mainLayout = new VerticalLayoutContainer();
        transactionJournalView = new TransactionJournalView(section);
        mainLayout.add(toggleButtonBar, new VerticalLayoutContainer.VerticalLayoutData(1.0, -1.0));
        mainLayout.add(transactionJournalView, new VerticalLayoutContainer.VerticalLayoutData(1.0, 1.0));
        initWidget(mainLayout);
    }
}
