/*
 * Lays out a vertical test page of StimateField variants in three rows. The first is a toolbar
 * with a date-time field and buttons that set it to now or clear it. The second is a toolbar of
 * four fields built through StimateFieldMetadataBuilder. The third is a GridRecordSetView2 over
 * two editable columns, fed by an in-memory loader that holds one blank record. When the grid is
 * attached, the loader is initialised and that record is fetched, selected and shown. Each widget
 * gets a debug id so tests can find it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.sandbox;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.ralvotec.abi.common.gwt.client.BaseAsyncCallback;
import ru.ralvotec.abi.common.gwt.client.ui.UI;
import ru.ralvotec.abi.common.gwt.client.widgets.CompositeLayout;
import ru.ralvotec.abi.gateway.core.model.SimpleTableMetadata;
import ru.ralvotec.abi.gateway.core.model.StimateFieldMetadata;
import ru.ralvotec.abi.gateway.refbook.model.ColumnMetadata;
import ru.ralvotec.abi.gateway.refbook.model.EditStyle;
import ru.ralvotec.abi.gateway.refbook.model.EditorMetadata;
import ru.ralvotec.abi.gateway.refbook.model.GridMetadata;
import ru.ralvotec.abi.gateway.refbook.model.Record;
import ru.ralvotec.abi.gateway.refbook.model.RecordSet;
import ru.ralvotec.abi.gateway.refbook.model.RecordSetPageInfo;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.shared.RecordUtils;
import ru.ralvotec.abi.gateway.shared.StimateFieldMetadataBuilder;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.RecordSetGridColumnConfigsFactory;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.utils.StimateFormats;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.fields.StimateField;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.GridRecordSetView2;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.RecordSetContext;
import ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.recordsetview.StimateBufferedLoader;
import ru.ralvotec.abi.modules.stimate.refbooks.gwt.client.widgets.RecordValuesRpcProxy;
import ru.ralvotec.abi.workspace.gwt.client.sanbox.annotations.TestView;
import ru.ralvotec.common.shared.util.EnumUtils;

@TestView
public class TestStimateField extends CompositeLayout {

    /**
     * Assigned inside the toolbar builder chain. The "now" and "clear" handlers read it only when
     * clicked, which is after the assignment.
     */
    private StimateField dateTimeField;
    private RecordSet rs;

    public TestStimateField() {
        initWidget(
                UI.containers().vertical()
                    .add(
                        UI.toolbar()
                            .label("DateTime")
                            .widget(dateTimeField = new StimateField(createDateTimeMetadata()))
                            .button("now", () -> dateTimeField.setValue(
                                    new  RecordValue( "", StimateFormats.DATE_TIME_TEXT_FORMAT.format(new Date()))
                            ))
                            .button("clear", () -> dateTimeField.setValue(null))
                            .build(),
                        1., 30
                    )
                    .add(
                            UI.toolbar()
                            .label("MaskedIntegerSpinner")
                            .widget(createMaskedIntegerSpinner())
                            .label("LoadableListWithEmptyValue")
                            .widget(createLoadableListWithEmptyValue())
                            .label("MultiLineTextEditor")
                            .widget(createMultiLineTextEditor())
                            .label("OrganizationsEditor")
                            .widget(creatOrganizationsEditor())
                            .build(),
                        1., 30
                    )
                    .add(createGrid(), 1., 70)
            .build());
    }

    /**
     * An integer spinner with edit mask "999", built as parameter metadata.
     */
    private StimateField createMaskedIntegerSpinner() {
        StimateFieldMetadata metadata = new StimateFieldMetadataBuilder()
                                            .dataType(5)
                                            .editStyle(EditStyle.spinner)
                                            .editMask("999")
                                            .asParamMetadata();
        StimateField field = new StimateField(metadata);
        field.ensureDebugId("testStimateFieldWithSpinner");
        return field;
    }
    
    private Widget createMultiLineTextEditor() {
        StimateFieldMetadata metadata = new StimateFieldMetadataBuilder()
                                        .dataType(-1)
                                        .editStyle(EditStyle.button)
                                        .asParamMetadata();
        StimateField field = new StimateField(metadata);
        field.ensureDebugId("testMultiLineTextEditor");
        return field;

    }

    /**
     * Unlike the other toolbar fields, this one is built as column metadata. It is bound to the
     * "organizations" module and marked not editable.
     */
    private Widget creatOrganizationsEditor() {
        StimateFieldMetadata metadata = new StimateFieldMetadataBuilder().module("organizations")
                .dataType(5)
                .editStyle(EditStyle.button)
                .editable(false)
                .asColumnMetadata();
        StimateField field = new StimateField(metadata);
        field.ensureDebugId("testOrganizationsEditor");
        return field;

    }

    /**
     * Built with setters rather than the builder. The edit style is the bit vector that
     * EnumUtils.generateBitVector produces for EditStyle.datePicker, cast to int. The mask holds
     * eight date digits and six time digits.
     */
    private StimateFieldMetadata createDateTimeMetadata() {
        StimateFieldMetadata metadata = new StimateFieldMetadata();
            metadata.setDataType( 13 );
            EditorMetadata editor = new EditorMetadata();
                editor.setEditStyle((int) EnumUtils.generateBitVector(EditStyle.class, EditStyle.datePicker));
                editor.setEditMask("##.##.#### ##:##:##");
            metadata.setEditor(editor);
        return metadata;
    }

    private Widget createGrid() {
        final RecordSetContext<SimpleTableMetadata> recordSetContext = recordSetContext();
        final Record record = new Record();
        record.setAttributes(RecordUtils.getRecordFields(recordSetContext.getTableMetadata()));
        record.setData(new RecordValue[record.getAttributes().length]);
        // Arrays.fill stores a single RecordValue instance in every cell, so all columns of this
        // record refer to the same object.
        Arrays.fill(record.getData(), new RecordValue());

        // records is a mutable list shared by the loader and the attach handler, so both work on
        // the same single record.
        final List<Record> records = new ArrayList<>(Arrays.asList(record));
        final StimateBufferedLoader loader = loader(records);
        final GridRecordSetView2 gridRecordSetView = new GridRecordSetView2(loader, recordSetContext, new RecordSetGridColumnConfigsFactory());
        gridRecordSetView.getGrid().ensureDebugId("testStimateFieldsGrid");
        // Runs on every attach and does nothing on detach. Each attach initialises the loader
        // again with the list size. It then fetches the record at loader.totalSize() - 1, which is
        // index 0 when the total is 1.
        gridRecordSetView.getGrid().addAttachHandler(e -> {
            if (!e.isAttached()) {
                return;
            }
            loader.init(records.size());
            loader.getRecord(loader.totalSize() - 1, new BaseAsyncCallback<Record>() {
                @Override
                protected void success(Record result) {
                    // Runs the base handling first. It then selects the blank record and refreshes
                    // the view so the grid shows the selection.
                    super.success(result);
                    recordSetContext.setSelectedRecords(Arrays.asList(record));
                    gridRecordSetView.refresh();
                }
            });
        });
        return gridRecordSetView.asWidget();
    }

    /**
     * Table metadata with two editable, button-style columns, each 200 wide. "multilineText" has
     * data type 9. "organization" is bound to module "organizations" and has data type 5. In both
     * columns the id, field name and header reuse the same string.
     */
    private RecordSetContext<SimpleTableMetadata> recordSetContext() {
        final SimpleTableMetadata tableMetadata = new SimpleTableMetadata();
        final GridMetadata grid = new GridMetadata();
        grid.setColumns(new ColumnMetadata[] {
                createMultilineTextColumn("multilineText"),
                createHandbookColumn("organization",  "organizations")
        });

        tableMetadata.setGrid(grid);
        return new RecordSetContext<>(tableMetadata);
    }

    private ColumnMetadata createMultilineTextColumn(String id) {
        return new StimateFieldMetadataBuilder()
                .id(id)
                .fieldName(id)
                .header(id)
                .dataType(9)
                .editStyle(EditStyle.button)
                .width(200)
                .editable(true)
                .asColumnMetadata();
    }

    private ColumnMetadata createHandbookColumn(String id, String module) {
        return new StimateFieldMetadataBuilder()
                .id(id)
                .fieldName(id)
                .header(id)
                .module(module)
                .dataType(5)
                .editStyle(EditStyle.button)
                .width(200)
                .editable(true)
                .asColumnMetadata();
    }

    /**
     * Serves records straight from the given list, with no remote call, and answers every request
     * synchronously.
     */
    private StimateBufferedLoader loader(List<Record> records) {
        StimateBufferedLoader loader = new StimateBufferedLoader() {
            @Override
            public void load(int offset, int count, AsyncCallback<List<Record>> callback) {
                // subList returns a view of records, not a copy. It throws
                // IndexOutOfBoundsException if offset + count runs past the list size, so with one
                // record only offset 0 with count 0 or 1 succeeds.
                callback.onSuccess(records.subList(offset, offset + count));
            }

            @Override
            public void load(List<String> recordsId, AsyncCallback<List<Record>> callback) {
                // A linear scan keeps the records whose id is in recordsId, in list order rather
                // than request order. It stops early once it has found as many records as ids were
                // requested, which a duplicated id in recordsId would prevent.
                List<Record> resultRecords = new ArrayList<>();
                for (Record r : records) {
                    if (recordsId.contains(r.getRecordId())) {
                        resultRecords.add(r);
                        if (recordsId.size() == resultRecords.size())
                            break;
                    }
                }
                callback.onSuccess(resultRecords);
            }
        };
        return loader;
    }

    private Widget createLoadableListWithEmptyValue() {
        StimateFieldMetadata metadata = new StimateFieldMetadataBuilder().dataType(-1).editStyle(EditStyle.comboBox).asParamMetadata();
        StimateField field = new StimateField(metadata);
        field.ensureDebugId("testLoadableListWithEmptyValue");
        field.setValuesRpcProxy(new RecordValuesRpcProxy() {
            @Override
            protected void doLoad(final RecordSetPageInfo pageInfo, String query, AsyncCallback<RecordValue[]> callback) {
                // The stub source ignores paging and the query and answers at once with three
                // values. The first is keyed "0" with null text, and the others are "1" and "2".
                callback.onSuccess(new RecordValue[]{
                        new RecordValue("0", null),
                        new RecordValue("1", "1"),
                        new RecordValue("2", "2")
                });
            }
        });
        return field;
    }
}
