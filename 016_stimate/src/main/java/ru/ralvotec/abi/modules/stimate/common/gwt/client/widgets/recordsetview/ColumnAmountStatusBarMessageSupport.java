/*
 * Sums numeric attribute values over the records currently selected in a record set control and
 * shows one labelled total per registered attribute in a site item's status bar group. The
 * constructor looks up that group through ServicesRegistry and subscribes to the control's
 * selection changes. addAmount registers attributes in a chainable way, and every selection event
 * recomputes all of them in registration order. Attributes added after construction are still
 * counted, because the list is read afresh on each event.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview;

import com.google.common.base.Preconditions;
import com.google.gwt.i18n.client.NumberFormat;
import com.sencha.gxt.core.client.Style;
import com.sencha.gxt.widget.core.client.selection.SelectionChangedEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.modules.defaults.gwt.client.services.StatusBarService;
import ru.ralvotec.abi.workspace.gwt.client.ServicesRegistry;

public class ColumnAmountStatusBarMessageSupport {
    /**
     * One registered amount: the id that keys both status bar entries, the label text, how a value
     * is taken from a record, and how the total is formatted.
     */
    private static class AmountProviderMetadata {
        private final String id;
        private final String title;
        private final Function<Record, BigDecimal> recordValueProvider;
        private final NumberFormat numberFormat;

        AmountProviderMetadata(String id, String title, Function<Record, BigDecimal> recordValueProvider, NumberFormat numberFormat) {
            this.id = id;
            this.title = title;
            this.recordValueProvider = recordValueProvider;
            this.numberFormat = numberFormat;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Function<Record, BigDecimal> getRecordValueProvider() {
            return recordValueProvider;
        }

        public NumberFormat getNumberFormat() {
            return numberFormat;
        }
    }

    /**
     * Extracts an amount by parsing the record's text value for the given attribute through
     * RecordUtils.getTextAsBigDecimal.
     */
    private static class ByAttributeProvider implements Function<Record, BigDecimal> {
        private final String attributeId;

        ByAttributeProvider(String attributeId) {
            this.attributeId = attributeId;
        }

        @Override
        public BigDecimal apply(Record r) {
            return RecordUtils.getTextAsBigDecimal(r, attributeId);
        }
    }


    private final StatusBarService.MessagesGroup messagesGroup;
    private final RecordSetControl recordSetControl;

    private final List<AmountProviderMetadata> providerMetadatas = new ArrayList<>();

    /**
     * A null siteItemId fails fast with a NullPointerException from checkNotNull, before any
     * service lookup or handler registration.
     */
    public ColumnAmountStatusBarMessageSupport(String siteItemId, RecordSetControl recordSetControl) {
        Preconditions.checkNotNull(siteItemId);
        messagesGroup = ServicesRegistry.get(StatusBarService.class).getSiteItemGroup(siteItemId);
        this.recordSetControl = recordSetControl;
        this.recordSetControl.addSelectionChangedHandler(this::onSelectionChange);
    }


    /**
     * The attribute id also serves as the entry id, so registering the same attribute twice makes
     * both providers write the same status bar entries, and the later one wins.
     */
    public ColumnAmountStatusBarMessageSupport addAmount(String title, String attributeId, NumberFormat numberFormat) {
        providerMetadatas.add(new AmountProviderMetadata(attributeId, title, new ByAttributeProvider(attributeId), numberFormat));
        return this;
    }

    private void onSelectionChange(SelectionChangedEvent<Record> event) {
        for (AmountProviderMetadata metadata : providerMetadatas) {
            // reduce without an identity yields an empty Optional for an empty selection, which is
            // what triggers removal below; for selected values 1.5 and 2 the sum is 3.5.
            Optional<BigDecimal> sum = event.getSelection().stream().map(metadata.getRecordValueProvider()).reduce((x, y) -> x.add(y));
            // For attribute "price" the entries are "price_Text" for the label and
            // "price_BoxedText" for the formatted total.
            String textId = metadata.getId() + "_Text";
            String boxedTextId = metadata.getId() + "_BoxedText";
            if (sum.isPresent()) {
                messagesGroup.showText(textId, metadata.getTitle() + ": ");
                messagesGroup.showBoxedText(boxedTextId, metadata.getNumberFormat().format(sum.get()), -1, Style.HorizontalAlignment.CENTER);
            } else {
                // When nothing is selected, both entries are removed so that no stale total stays
                // visible.
                messagesGroup.remove(textId, boxedTextId);
            }
        }

    }
}
